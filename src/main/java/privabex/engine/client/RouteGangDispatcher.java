/*
 * Decides, on each call, which pedestrian routes get a new roaming enemy and what that enemy is.
 * perform walks every pedestrian route, counts down a per-route cooldown, asks the map screen for
 * a spawn slot, and then calls dispatchGang while holding the map screen's monitor. dispatchGang
 * copies the route, possibly reversed, and either spawns roaming police or searches for a target.
 * That search may first group unassigned aggressive gangsters into a new enemy gang. It then lets
 * an existing gang expand to a dealer spot, falls back to a weighted random free spot, and finally
 * to a gang found at a random waypoint. The result goes to the map's addEnemies and is announced
 * through an EnemyListEvent.
 */
package privabex.engine.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.Route.WayPoint;
import privabex.engine.client.domain.entity.WeaponType;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.map.DealerSpot;
import privabex.engine.client.domain2.DealerSpotInstance;
import privabex.engine.client.domain2.EnemyGangInstance;
import privabex.engine.client.events.EventSource;
import privabex.engine.client.event.model.EnemyListEvent;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.pathfinding.PathRequestManager;
import privabex.engine.client.pathfinding.PathRequestManager.PathResult;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Enemy;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.PlayerGroup;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.CallbackParam;
import privabex.engine.client.util.Stats;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.TextUtils;
import privabex.engine.client.util.ValueHolder;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * Dispatches Gangs to routes
 *
 */
class RouteGangDispatcher implements Callback {

	final MapScreen mapScreen;

	/**
	 * Ticks left before each route may spawn again. Entries are created on a route's first tick
	 * and reset to a fresh random cooldown once they reach zero.
	 */
	private Map<Route, Long> routeCooldowns;
	/**
	 * Per-route history handed to mapScreen.tryRegisterSpawn. This class reads and writes it only
	 * through that call.
	 */
	private Map<Route, List<Long>> routeHistory;

	RouteGangDispatcher(final MapScreen mapScreen) {
		this.mapScreen = mapScreen;
		this.routeCooldowns = new HashMap<>();
		this.routeHistory = new HashMap<>();
	}

	
	/**
	 * Picks a target spot and a gang for a new roaming enemy on the given route and spawns it.
	 */
	final void dispatchGang(Route route, boolean automatic) {
		// Both stay null for police spawns and are filled in by the later search stages. Whatever
		// they hold at the end goes to addEnemies.
		EnemyGangInstance enemyGang = null;
		DealerSpotInstance targetSpot = null;
		String routeId = route.getPedestrianRouteId();
		Route newRoute;
		boolean reversed;
		// Half of the spawns walk the route backwards. Reversing a fresh ArrayList copy leaves the
		// given route's waypoint list untouched. The copy keeps the pedestrian route id and
		// records the direction.
		if (Math.random() > .5) {
			ArrayList<WayPoint> waypoints = new ArrayList<WayPoint>(route.getWaypoints());
			Collections.reverse(waypoints);
			newRoute = new Route(waypoints);
			reversed = true;
		} else {
			newRoute = new Route(route.getWaypoints());
			reversed = false;
		}
		newRoute.setPedestrianRouteId(routeId);
		newRoute.setPedestrianRouteReversed(reversed);
		boolean skip = false;
		// Police are only possible when the map has accessible weapon sprites. In that case an
		// automatic dispatch always yields police, and otherwise the map decides per route. When
		// skip is true the whole spot search is bypassed and addEnemies receives a null spot and
		// gang.
		if (!mapScreen.map.getAccessibleWeaponSprites().isEmpty()) {
			skip = automatic || mapScreen.map.shouldAddPolice(route);
			if (skip) {
				Log.debug("Adding roaming police");
			}
		}
		if (!skip) {
			List<DealerSpotInstance> spotCandidates = mapScreen.map.getMapQuery().getDrugSpots(route);
			final List<DealerSpotInstance> otherSpotCandidates = new ArrayList<>();
			final Map<DealerSpot, Gangster> spotEnemyCandidates = new HashMap<>();
			int top = Integer.MAX_VALUE;
			int right = -1;
			int bottom = Integer.MAX_VALUE;
			int left = -1;
			// Sorts the route's drug spots. Spots inside a 100x100 box at the viewport are
			// dropped. Spots near a live, anchored, non-leader gangster go to spotEnemyCandidates.
			// The rest are free and widen the free spots' bounding box.
			for (Iterator<DealerSpotInstance> ite = spotCandidates.iterator(); ite.hasNext();) {
				DealerSpotInstance spotCandidate = ite.next();
				if (mapScreen.isRectInViewport((int) spotCandidate.getPosition().getX(), (int) spotCandidate.getPosition().getY(), 100, 100)) {
					continue;
				}
				boolean bail = false;
				for (AI ai : mapScreen.getMap().getAis()) {
					if (!(ai instanceof Gangster)) {
						continue;
					}
					if (ai.isDead()) {
						continue;
					}
					Gangster gangster = (Gangster)ai;
					if (gangster.isLeaderGangster()) {
						continue;
					} else if (gangster.getAnchorPosition() != null) {
						Rectangle r = new Rectangle((int) gangster.getAnchorPosition().getX(), (int) gangster.getAnchorPosition().getY(), gangster.getWidth(), gangster.getHeight());
						// The spot's test box is 150x150, starting 25 px left of and above the
						// spot position. A gangster anchored just under 125 px to the right or
						// below still counts as occupying it.
						Rectangle r2 = new Rectangle((int) spotCandidate.getPosition().getX() - 25, (int) spotCandidate.getPosition().getY() - 25, 150, 150);
						if (r.intersectsRectangle(r2)) {
							// Only the first matching gangster is recorded per spot. It is later
							// used to exclude that gangster and its group from the conflict
							// checks.
							spotEnemyCandidates.put(spotCandidate, gangster);
							bail = true;
							break;
						}
					}
				}
				if (bail) {
					// Enemy in or near the spot
					continue;
				}
				otherSpotCandidates.add(spotCandidate);
				// top holds the smallest X and right the largest X, while bottom holds the
				// smallest Y and left the largest Y. Together they form the two corners later
				// passed to GeometryUtil.distance.
				if (spotCandidate.getPosition().getX() < top) {
					top = (int) spotCandidate.getPosition().getX();
				}
				if (spotCandidate.getPosition().getY() < bottom) {
					bottom = (int) spotCandidate.getPosition().getY();
				}
				if (spotCandidate.getPosition().getX() > right) {
					right = (int) spotCandidate.getPosition().getX();
				}
				if (spotCandidate.getPosition().getY() > left) {
					left = (int) spotCandidate.getPosition().getY();
				}
			}
			// Collects the groups of unassigned, anchored, aggressive, non-leader gangsters inside
			// the map bounds that could be merged into a new enemy gang.
			List<PlayerGroup> gangs = new ArrayList<>();
			for (final AI ai : mapScreen.map.getAis()) {
				if (!(ai instanceof Gangster)) {
					continue;
				}
				final Gangster gangster = (Gangster) ai;
				if (gangster.getEnemyGangInstance() != null || gangster.isLeaderGangster() || gangster.getAnchorPosition() == null) {
					continue;
				} else if (!gangster.isAggressive()) {
					continue; //early exit
				} else if (!mapScreen.map.getBounds().containsRectangle(ai.getBounds())) {
					continue; //early exit
				}
				// If any such gangster got its order less than 1,500,000 ms (25 minutes) ago, the
				// list is cleared and the scan stops, so no new gang is formed on this call.
				final long timeDifference = System.currentTimeMillis() - gangster.getOrderTimestamp();
				if (timeDifference < 1500000) {
					gangs.clear();
					break;
				}
				if (gangster.getState() == null) {
					continue; // early exit
				} else if (gangs.contains(gangster.getState())) {
					continue; // early exit
				}
				int enemies = 0;
				// Counts enemy gangs whose territory bounds meet a 4000 by 3520 box centred on the
				// gangster. With two or more nearby gangs, the group is not considered.
				for (EnemyGangInstance eg : mapScreen.map.getEnemyGangs()) {
					Rectangle r1 = eg.getTerritory().getBounds();
					Rectangle r2 = new Rectangle(gangster.getCenterX2() - 2000, gangster.getCenterY2() - 1760, 4000, 3520);
					if (r1.intersects(r2)) {
						// Only consider gangs that are in the vicinity
						enemies++;
					}
				}
				if (enemies > 1) {
					continue; // early exit
				}
				boolean collision = false;
				// Any non-leader gangster from a different group within 600 px of this one marks a
				// collision. The per-axis 600 check is a cheap prefilter before the exact
				// distance.
				for (final AI c : mapScreen.map.getAis()) {
					if (!(c instanceof Gangster)) {
						continue;
					}
					Gangster otherGangster = (Gangster) c;
					if (gangster.getState().equals(otherGangster.getState()) || otherGangster.isLeaderGangster() || gangster.getAnchorPosition() == null) {
						continue;
					} else if (Math.abs(ai.getX() - c.getX()) > 600 || Math.abs(ai.getY() - c.getY()) > 600) //early exit
					{
						continue; // early exit
					}
					if (GeometryUtil.distanceBetween(ai.getCenterPosition(), c.getCenterPosition()) <= 600) {
						collision = true;
						break;
					}
				}
				if (!collision) {
					gangs.add(gangster.getState());
				}
			}
			if (!gangs.isEmpty()) {
				// All of the chosen group's players are cast to Gangster. The listener passed
				// along refers back to this dispatcher.
				PlayerGroup gangster = new RandomPicker<PlayerGroup>().randomItem(gangs);
				List<Gangster> squad = new ArrayList<>();
				Gangster leader = null;
				for (AbstractPlayer player : gangster.getPlayers()) {
					final Gangster member = (Gangster)player;
					squad.add(member);
					// The member with the highest id (the most recently created) leads; on a tie the member
					// met first stays leader.
					if (leader == null || leader.getCharacter().resolveId() < member.getCharacter().resolveId()) {
						leader = member;
					}
				}
				mapScreen.getMap().addEnemyGang(squad, leader, new EnemyGangSpawnListener(this));
			}
			// Existing enemy gangs whose territory bounds lie wholly inside the map bounds are the
			// candidates for expanding to a new spot.
			List<EnemyGangInstance> gangTurbulence = new ArrayList<>();
			for (EnemyGangInstance aGang : mapScreen.map.getEnemyGangs()) {
				Rectangle area = mapScreen.map.getBounds();
				if (!area.containsRectangle(aGang.getTerritory().getBounds())) {
					continue; // early exit
				}
				gangTurbulence.add(aGang);
			}
			// The waiting time shrinks by one minute per candidate gang, from 50 minutes down to a
			// floor of 40. For example, 3 candidates give 47 * 60000 = 2,820,000 ms, and 10 or
			// more give 40 minutes.
			long expansionTime = Math.max(40, 50 - (gangTurbulence.size())) * 60000;
			// Every enemy gang must pass this check, candidate or not. minSojourn is the shortest
			// time since an aggressive member's order. Any anchored non-aggressive member forces
			// it to 0, and it stays at Long.MAX_VALUE when no member contributes. One failing gang
			// cancels expansion for all gangs.
			for (EnemyGangInstance anEnemyGang : mapScreen.map.getEnemyGangs()) {
				Gangster[] gangsters = anEnemyGang.getGangsters(true);
				long minSojourn = Long.MAX_VALUE;
				for (int k = 0; k < gangsters.length; k++) {
					Gangster candidate = gangsters[k];
					if (candidate.isAggressive()) {
						minSojourn = Math.min(minSojourn, System.currentTimeMillis() - candidate.getOrderTimestamp());
					} else if (candidate.getAnchorPosition() != null) {
						minSojourn = 0;
					}
				}
				if (minSojourn < expansionTime || minSojourn == Long.MAX_VALUE) {
					// At least one gangster has not been around long enough, so no gang expands
					Log.debug("Enemy gang is below threshold for expansion, skipping expansion for any gang [" + anEnemyGang + "]");
					gangTurbulence.clear();
					break;
				}
			}
			// Expansion may target free spots, and also spots occupied by a gangster that is
			// neither a leader nor part of an enemy gang.
			List<DealerSpot> spotCandidates2 = new ArrayList<>(otherSpotCandidates);
			for (Map.Entry<DealerSpot, Gangster> ent : spotEnemyCandidates.entrySet()) {
				if (!ent.getValue().isLeaderGangster() && ent.getValue().getEnemyGangInstance() == null) {
					spotCandidates2.add(ent.getKey());
				}
			}
			while (!gangTurbulence.isEmpty() && targetSpot == null) {
				// Picks and removes a random candidate gang, so each gang is tried at most once.
				// The loop ends when a spot is found or no candidates remain. Rounding random *
				// (size - 1) keeps the index in range, and a size of 1 always gives 0.
				enemyGang = gangTurbulence.remove((int) Math.round(Math.random() * (gangTurbulence.size() -1 )));
				// The following collections store viable candidates
				List<DealerSpot> ownTurfEmpty = new ArrayList<>();
				List<DealerSpot> neutralTurfEmpty = new ArrayList<>();
				List<DealerSpot> enemyTurfEmpty = new ArrayList<>();
				List<DealerSpot> alreadyCovered = new ArrayList<>();
				for (Iterator<DealerSpot> ite = spotCandidates2.iterator(); ite.hasNext();) {
					final DealerSpotInstance spot = (DealerSpotInstance)ite.next();
					final boolean ownTurf = enemyGang.getTerritory().containsPoint((int) spot.getPosition().getX(), (int) spot.getPosition().getY());
					boolean conflict = false;
					// Only spots within 2000 px of the gang's gangster are examined. A spot is in
					// conflict if a live, anchored gangster from outside this gang stands within
					// 500 px of it, not counting the spot's occupant or its group.
					if (GeometryUtil.distanceBetween(spot.getPosition(), enemyGang.getGangster().getCenterPosition()) <= 2000) {
						for (AI c2: mapScreen.map.getAis()) {
							if (!(c2 instanceof Gangster)) {
								continue;
							}
							Gangster c = (Gangster) c2;
							if (c.isDead()) {
								continue;
							}
							final Gangster enemyGangster = spotEnemyCandidates.get(spot);
							if (enemyGangster != null) {
								// Skip the gangster occupying the spot and its group
								if (c.equals(enemyGangster)) {
									continue;
								} else if (TextUtils.equalsNullSafe(c.getState(), enemyGangster.getState())) {
									continue;
								}
							}
							if (c.getAnchorPosition() == null) {
								continue;
							} else if (!enemyGang.equals(c.getEnemyGangInstance()) && GeometryUtil.distanceBetween(spot.getPosition(), c.getCenterPosition()) < 500) {
								conflict = true;
								break;
							}
						}
						if (!conflict) {
							int distance = Integer.MAX_VALUE;
							Gangster[] gangsters = enemyGang.getGangsters(false);
							Gangster nearestFriend = null;
							// Finds the closest gang member that is not standing in another gang's
							// territory and that the pathfinder can route to from the spot. A
							// member is only kept when a path with waypoints comes back.
							for (Gangster friend: gangsters) {
								boolean conflict2 = false;
								for (EnemyGangInstance otherGang: mapScreen.map.getEnemyGangs()) {
									if (enemyGang.equals(otherGang)) {
										continue; // don't evaluate self
									}
									if (otherGang.getTerritory().containsPoint(friend.getCenterX2(), friend.getCenterY2())) {
										conflict2 = true;
										break;
									}
								}
								if (conflict2) {
									continue;
								}
								int possibleDistance = GeometryUtil.distanceBetween(spot.getPosition(), friend.getCenterPosition());
								if (possibleDistance < distance) {
									final ValueHolder<PathResult> resultHolder = new ValueHolder<>();
									// The callback stores the result in resultHolder, which is
									// read as soon as requestRouteBetween returns.
									PathRequestManager.getInstance().requestRouteBetween(spot.getPosition(), friend.getCenterPosition(), friend, true, true, true, new CallbackParam<PathResult>() {

										@Override
										public void perform(PathResult param) {
											resultHolder.value = param;
										}

									}, true);
									PathResult result = resultHolder.value;
									if (result.getWayPoints() != null) {
										nearestFriend = friend;
										distance = possibleDistance;
									}
								}
							}
							// A member closer than 600 px rules the spot out. Outside its own
							// turf, the closest reachable member must also be within 900 px. For
							// example, 750 px keeps any spot, while 1200 px keeps it only on own
							// turf.
							if (distance < 600) {
								nearestFriend = null;
							} else if (!ownTurf && distance > 900) {
								// Spots outside the turf must be reasonably close to a member of the gang
								nearestFriend = null;
							}
							if (nearestFriend != null)
							{
								// A spot inside the map's own territory counts as disputed, as
								// does one inside another enemy gang's territory.
								final boolean ownTurf2 = mapScreen.map.getTerritory().containsPoint((int) spot.getPosition().getX(), (int) spot.getPosition().getY());
								// Prevent gang from expanding in areas under dispute
								boolean disputed = ownTurf2;
								if (!disputed) {
									for (EnemyGangInstance aGang: mapScreen.map.getEnemyGangs()) {
										if (aGang.equals(enemyGang)) {
											// Don't evaluate your own turf
											continue;
										}
										if (aGang.getTerritory().containsPoint((int) spot.getPosition().getX(), (int) spot.getPosition().getY())) {
											disputed = true;
											break;
										}
									}
								}
								// Each viable spot lands in exactly one bucket, checked in this
								// order: occupied, disputed, outside own turf, own turf.
								boolean enemyOccupied = spotEnemyCandidates.containsKey(spot);
								if (enemyOccupied) {
									alreadyCovered.add(spot);
								} else if (disputed) {
									enemyTurfEmpty.add(spot);
								} else if (!ownTurf) {
									neutralTurfEmpty.add(spot);
								} else {
									ownTurfEmpty.add(spot);
								}
							}
						}
					}
				}
				// Buckets are tried in preference order: empty own turf, empty neutral turf,
				// occupied spots, then disputed turf. Finding nothing moves on to the next
				// candidate gang.
				if (!ownTurfEmpty.isEmpty()) {
					RandomPicker<DealerSpot> picker = new RandomPicker<DealerSpot>();
					targetSpot = (DealerSpotInstance)picker.randomItem(ownTurfEmpty);
					Log.debug("Found target spot for roaming enemy from gang [" + enemyGang + "] on own territory = " + targetSpot.getPosition());
					Stats.logResource(Stats.StatsResource.ENEMYGANG_EXPANDING_TOEMPTYSPOTOWNTERRITORY); 
				} else if (!neutralTurfEmpty.isEmpty()) {
					RandomPicker<DealerSpot> picker = new RandomPicker<DealerSpot>();
					targetSpot = (DealerSpotInstance)picker.randomItem(neutralTurfEmpty);
					Log.debug("Found target spot for roaming enemy from gang [" + enemyGang + "] on neutral territory = " + targetSpot.getPosition());
					Stats.logResource(Stats.StatsResource.ENEMYGANG_EXPANDING_TOEMPTYSPOTNEUTRALTERRITORY); 
				} else if (!alreadyCovered.isEmpty()) {
					RandomPicker<DealerSpot> picker = new RandomPicker<DealerSpot>();
					targetSpot = (DealerSpotInstance)picker.randomItem(alreadyCovered);
					Log.debug("Found target spot for roaming enemy from gang [" + enemyGang + "] replacing a neutral dealer = " + targetSpot.getPosition());
					Stats.logResource(Stats.StatsResource.ENEMYGANG_EXPANDING_NEUTRALDEALERNEUTRALTERRITORY); 
				} else if (!enemyTurfEmpty.isEmpty()) {
					RandomPicker<DealerSpot> picker = new RandomPicker<DealerSpot>();
					targetSpot = (DealerSpotInstance)picker.randomItem(enemyTurfEmpty);
					Log.debug("Found target spot for roaming enemy from gang [" + enemyGang + "] on enemy territory = " + targetSpot.getPosition());
					Stats.logResource(Stats.StatsResource.ENEMYGANG_EXPANDING_EMPTYSPOTHOSTILETERRITORY); 
				}
			}
			if (targetSpot == null) {
				// No gang found a spot to expand to
				enemyGang = null;
			}
			// Fallback: a random free spot not tied to an expanding gang. Its probability falls as
			// more route spots are occupied, and three or more occupied spots give zero.
			if (targetSpot == null)
			{
				// heat is the map territory's coverage percentage and selects at most one
				// multiplier below. Only the first matching branch applies.
				int heat = mapScreen.getMap().getTerritory().getCoveragePercent();
				float chance;
				int conflictingSpots = spotEnemyCandidates.size();
				switch (conflictingSpots) {
					case 0:
						chance = 0.5f;
						break;
					case 1:
						chance = 0.43478262f;
						break;
					case 2:
						chance = 0.083333336f;
						break;
					default:
						chance = 0.0f;
				}
				// For example, with one occupied spot, heat 50 and three workers, the last branch
				// applies: 0.43478262 * 0.7 ≈ 0.304, halved below to about 0.152. At a heat of
				// exactly 45, no multiplier applies.
				if (heat < 45 && (mapScreen.getPlayer().hasWeapon(WeaponType.SHOTGUN) || mapScreen.getPlayer().getProfile().getWorkers().size() < 2)) {
					// Raise the chance at low heat for a shotgun or a small squad
					chance *= 1.2;
				} else if (heat > 80 && mapScreen.getPlayer().getProfile().getWorkers().size() > 7) {
					// Lower the chance on the basis of squad size
					chance *= .35f;
				} else if (heat > 80 && mapScreen.getPlayer().getProfile().getWorkers().size() > 5) {
					// Lower the chance on the basis of squad size
					chance *= .4f;
				} else if (heat > 80 && mapScreen.getPlayer().getProfile().getWorkers().size() > 3) {
					// Lower the chance on the basis of squad size
					chance *= .5f;
				} else if (heat > 45 && mapScreen.getPlayer().getProfile().getWorkers().size() > 1) {
					// Lower the chance
					chance *= .7f;
				}
				chance *= .5f; // halve the overall probability
				// Drops free spots where the map reports any gang at the position, so only empty
				// spots remain for the draw.
				for (Iterator ite = otherSpotCandidates.iterator(); ite.hasNext();) {
					DealerSpotInstance candidate = (DealerSpotInstance)ite.next();
					if (!mapScreen.map.getGangsAtPosition(candidate.getPosition()).isEmpty()) {
						// Covered by a gang, so not empty
						ite.remove();
					}
				}
				// Requires heat above 10. Since chance is 0 for three or more occupied spots, the
				// spread search below only runs with one or two, so its divisor is 2 or 3.
				if ((heat > 10 && Math.random() < chance && !otherSpotCandidates.isEmpty())) {
					if (!spotEnemyCandidates.isEmpty()) {
						// Pick a free spot far enough from the spots taken by enemies,
						// lowering the required distance until one is found
						int treshhold = GeometryUtil.distance(top, bottom, right, left) / (spotEnemyCandidates.size() + 1);
						// Shuffling makes the first spot to pass the threshold a random one rather
						// than always the same one.
						new RandomPicker<DealerSpotInstance>().shuffle(otherSpotCandidates);
						loop:
						while (true) {
							for (DealerSpotInstance candidate: otherSpotCandidates) {
								int distance = Integer.MAX_VALUE;
								for (DealerSpot enemySpot: spotEnemyCandidates.keySet()) {
									int value = GeometryUtil.distance(candidate.getPosition().getX(), candidate.getPosition().getY(), enemySpot.getPosition().getX(), enemySpot.getPosition().getY());
									if (value < distance) {
										distance = value;
									}
								}
								if (distance >= treshhold) {
									targetSpot = candidate;
									break loop;
								}
							}
							// Lower distance requirement
							treshhold = treshhold - 100;
							if (targetSpot != null || treshhold < 100) {
								break loop;
							}
						}
					} else {
						// With no occupied spots, any free spot is taken at random.
						targetSpot = otherSpotCandidates.get((int)Math.round(Math.random() * (otherSpotCandidates.size() - 1)));
					}
					// Only reachable when the spread search ran through all of its thresholds
					// without a match.
					if (targetSpot == null) {
						Log.warn("Could not pick a drug spot, free spots = " + otherSpotCandidates.size() + ", taken = " + spotEnemyCandidates.size() + ", total = " + spotCandidates.size());
					}
				}
			}
			// Last resort: no spot was found, so the enemy roams the route without one. It belongs
			// to a random gang present at a random waypoint of the copied route, or to no gang.
			if (targetSpot == null) {
				RandomPicker<WayPoint> picker = new RandomPicker<WayPoint>();
				WayPoint wayPoint = picker.randomItem(newRoute.getWaypoints());
				List<EnemyGangInstance> gangsAtPoint = mapScreen.map.getGangsAtPosition(wayPoint.getPosition());
				if (!gangsAtPoint.isEmpty()) {
					enemyGang = RandomPicker.randomOf(gangsAtPoint);
				}
				Log.debug("Gang for roaming (non-dealer) enemy = [" + enemyGang + "]");
			}
			Log.debug("Determined target spot for roaming enemy = " + (targetSpot != null ? targetSpot.getPosition().toString() : "null") + ", free spots = " + otherSpotCandidates.size() + ", taken = " + spotEnemyCandidates.size() + ", total = " + spotCandidates.size());
		}
		// Police and gang enemies both go through addEnemies. The returned list is broadcast so
		// listeners learn of the new enemies.
		List<Enemy> enemies = mapScreen.getMap().addEnemies(targetSpot, newRoute, skip, enemyGang, false);
		EnemyListEvent eventVO = new EnemyListEvent(enemies);
		EventSource.fire(eventVO);
	}
	
	/**
	 * On each call, walks every pedestrian route. A route only dispatches when its cooldown
	 * reaches zero and mapScreen.tryRegisterSpawn, given 0.1, grants a slot. A first-seen route
	 * starts at a random value between 0 and its drawn cooldown, which staggers the routes. One
	 * starting at 5 counts down 4, 3, 2, 1, 0 and dispatches on its sixth call.
	 */
	@Override
	public synchronized void perform() {
		for (Iterator i = mapScreen.getMap().getPedestrianRoutes().iterator(); i.hasNext();) {
			Route route = (Route)i.next();
			// Random cooldown of 12 to 47 ticks per route
			long cooldown = Math.round(Math.random() * 35 + 12);
			Long routeCooldown = routeCooldowns.get(route);
			routeCooldown = routeCooldown != null ? routeCooldown - 1 : Math.round(cooldown * Math.random());
			routeCooldowns.put(route, routeCooldown);
			boolean blocked;
			if (routeCooldown <= 0) {
				// The cooldown resets before the spawn check, so a route that is refused still
				// waits a full new cooldown.
				routeCooldowns.put(route, cooldown);
				// The map keeps no list of force-spawn routes, so every route goes through the
				// spawn-slot check.
				blocked = !mapScreen.tryRegisterSpawn(route, routeHistory, .1f);
			} else {
				continue;
			}
			if (blocked) {
				continue;
			}
			// This runs with probability 0.2, or always in fast-forward, where 0.2 * 5 = 1. Routes
			// with any middle or upper class share then also get an extra activation task. It is
			// scheduled 30 to 90 seconds later, or 3 to 9 seconds later in fast-forward.
			if (Math.random() <= (0.2 * (MapScreen.getEngineConfig().fastForward ? 5 : 1))) {
				MapInstanceAbstract.PedestrianRouteStats routeStatus = mapScreen.map.getPedestrianRouteStats(route.getPedestrianRouteId());
				if (routeStatus.getMiddleClassPercent() > 0 || routeStatus.getUpperClassPercent() > 0) {
					final int msDelay = (int)(Math.random() * 60000 + 30000) / (MapScreen.getEngineConfig().fastForward ? 10 : 1);
					Log.debug("Adding additional roaming police after " + (msDelay / 1000) + " seconds to route [" + route + "]");
					new RouteActivationTask(this, route).scheduleIn(msDelay);
				}
			}
			// Dispatch holds this dispatcher's monitor, taken by the synchronized perform,
			// together with the map screen's monitor.
			synchronized(mapScreen) {
				dispatchGang(route, false);
			}
		}
	}
}
