/*
 * Computes a territory as polygon outlines on the map by walking pedestrian routes outward from
 * search origins that subclasses supply. rebuild resets the state and marks the route waypoints
 * near each eligible gangster as blocked. For each origin it then collects runs of waypoints that
 * are not blocked by gangsters, enemy territory or distance, maps road-area outline points to
 * their nearest waypoints, and keeps the runs of matched points. Those runs are offset into
 * polygons, nested ones are dropped and the rest are smoothed. The results land in outlines,
 * paths, bounds and coveragePercent, which the query methods read; those methods throw
 * IllegalStateException before the first rebuild has assigned the fields. A rebuild runs as a
 * worker task unless the player placed the territory, and the callback follows it in every case.
 */
package privabex.engine.client.domain2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.Route;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.map.MapArea;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.player.Pedestrian;
import privabex.engine.client.util.Callback;
import privabex.engine.client.util.Log;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.clipper.Path;
import privabex.engine.client.util.clipper.Paths;
import privabex.engine.client.util.clipper.LongRect;
import privabex.engine.client.util.clipper.Point.LongPoint;

/**
 * Subclasses decide where searches start (getOrigins) and which gangsters take part (canClaim).
 * Every geometry field below is written only by the task built in rebuild.
 */
public abstract class Territory
{
    /**
     * Smoothed outlines in pixel coordinates. This is null until a rebuild first runs, then an
     * empty list from the reset, and it is replaced only when a computation reaches its end.
     */
    List<List<Shape.Point>> outlines;
    /**
     * Offset polygons used by containsPoint for the inside test. They hold the shapes from before
     * simplifyOutlines, so they can differ from outlines.
     */
    Paths paths;
    /**
     * Bounding rectangle of paths. A rebuild resets it to a zero-size rectangle at the origin, so
     * containsPoint rejects every point until the computation finishes.
     */
    Rectangle bounds;
    /**
     * Share of all route waypoints collected for this territory, as a rounded whole percent. It is
     * 0 after the reset and after any early end.
     */
    private int coveragePercent;
    /**
     * Source of the routes, AIs, enemy gangs, road areas and map queries used during a rebuild.
     */
    MapInstanceAbstract mapInstance;


    Territory(MapInstanceAbstract mapInstance)
    {
        this.mapInstance = mapInstance;
    }


    /**
     * A point a route search starts from, together with how strict the search is about enemies.
     */
    static class SearchOrigin
    {
        /**
         * Waypoints within sight range of this position start a search, and distances to it decide
         * the cuts in filterWayPoints.
         */
        Position position;
        /**
         * When true, enemy territory blocks waypoints, and any blocked waypoint closer than
         * PED_IN_VIS_RANGE empties the whole result.
         */
        boolean checkEnemies;

        /**
         * Defaults to not checking enemies. Blocked waypoints then only cut the run and never
         * discard it, and enemy territories are ignored.
         */
        public SearchOrigin(Position position)
        {
            this(position, false);
        }

        /**
         * Construct a new {@code SearchOrigin}.
         * @param checkEnemies whether enemy territories are checked and whether enemies close to the origin
         *                     discard the whole search
         */
        public SearchOrigin(Position position, boolean checkEnemies)
        {
            this.position = position;
            this.checkEnemies = checkEnemies;
        }
    }


    /**
     * Collects the waypoints of the given route that belong to this territory, starting after the last blocked
     * waypoint before {@code startAt} and stopping at the next blocked one.
     * @param start is the start position where the search originated from
     * @return the collected waypoints, or an empty list if an enemy is too close to the search origin
     */
    private List<Route.WayPoint> filterWayPoints(SearchOrigin start, Route route, Route.WayPoint startAt, List<Position> alreadyMatched, Map<Gangster, List<Route.WayPoint>> gangsterWaypointsToIgnore)
    {
        // With checkEnemies set, a blocked waypoint closer than this to the origin makes the
        // method return an empty list at once.
        final int PED_IN_VIS_RANGE = 500;

        // Any waypoint farther than this from the origin counts as blocked, whether or not enemies
        // are checked.
        final int INTERFERENCE_LENGTH = 500;


        // Set by the second pass at the first blocked waypoint from the cut onward; that waypoint
        // ends the collection and is never added.
        Route.WayPoint firstBlockedAt = null;
        List<Route.WayPoint> waypoints = new ArrayList<>();

        // Defaults to the route's first waypoint with cutMatched false, so the route start is
        // itself collected when nothing before startAt is blocked. This needs a route with at
        // least one waypoint.
        Route.WayPoint cutAfter = route.getWaypoints().get(0);
        // True once cutAfter points at a blocked waypoint; that waypoint is then skipped when the
        // collection starts.
        boolean cutMatched = false;

        // find the last waypoint before startAt that is blocked by an enemy or too far away
        for (Route.WayPoint w : route.getWaypoints())
        {
            // startAt itself is not tested in this pass; the second pass examines it.
            if (w.equals(startAt)) break;

            // distance from the search origin
            int dist = GeometryUtil.distanceBetween(w.getPosition(), start.position);

            // A waypoint listed for any gangster is blocked. The break stops at the first gangster
            // listing it, but the enemy and distance checks below still run.
            for (Map.Entry<Gangster, List<Route.WayPoint>> gangsterWps : gangsterWaypointsToIgnore.entrySet())
            {
                if (gangsterWps.getValue().contains(w))
                {
                    // Strict searches give up entirely when a gangster's blocked waypoint lies
                    // close to the origin.
                    if (start.checkEnemies && dist < PED_IN_VIS_RANGE)
                    {
                        return new ArrayList<>();
                    }
                    else
                    {
                        cutAfter = w;
                        cutMatched = true;
                        break;
                    }
                }
            }

            // Enemy territory counts only for strict searches; it either discards the search or
            // cuts the route, by the same distance rule.
            if (start.checkEnemies && isInEnemyTerritory(w, start))
            {
                if (start.checkEnemies && dist < PED_IN_VIS_RANGE)
                {
                    return new ArrayList<>();
                }
                else
                {
                    cutAfter = w;
                    cutMatched = true;
                }
            }

            // The distance cut applies to every search; a waypoint more than 500 away is treated
            // like a blocked one.
            if (dist > INTERFERENCE_LENGTH)
            {
                cutAfter = w;
                cutMatched = true;
            }
        }

        // Stays false until the cut waypoint is reached, so waypoints before it are never
        // collected.
        boolean started = false;
        for (Route.WayPoint w : route.getWaypoints())
        {
            if (w.equals(cutAfter))
            {
                started = true;
                // a blocked waypoint itself is not included
                if (cutMatched) continue;
            }
            if (!started) continue;

            // Second pass: it applies the same three blocking rules from the cut onward, through
            // startAt and past it, and stops at the first waypoint that is blocked.
            int dist = GeometryUtil.distanceBetween(w.getPosition(), start.position);
            for (Map.Entry<Gangster, List<Route.WayPoint>> gangsterWps : gangsterWaypointsToIgnore.entrySet())
            {
                if (gangsterWps.getValue().contains(w))
                {
                    if (start.checkEnemies && dist < PED_IN_VIS_RANGE)
                    {
                        return new ArrayList<>();
                    }
                    else
                    {
                        // The start waypoint gets an extra chance to be exempted per gangster;
                        // waypoints after it never do.
                        if (w.equals(startAt))
                        {
                            // Debug log naming the start waypoint before the exemption check.
                            Log.debug(new String(new char[]{(char) Math.abs(67), 'o', (char) Math.abs(109), 'p', 'e',
                                    (char) (int) Math.abs(116L), (char) Math.abs(105), 'n', (char) Math.abs(103), ' ',
                                    (char) Math.abs(100), (char) (int) Math.abs(101.0F), 'a', (char) (int) Math.abs(108.0F),
                                    'e', (char) Math.abs(114), (char) (int) Math.abs(32L), (char) (int) Math.abs(105.0F), 's',
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(99L), (char) Math.abs(108),
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(105), (char) (int) Math.abs(109.0),
                                    (char) (int) Math.abs(105.0F), 'n', 'g', ' ', (char) (int) Math.abs(116L),
                                    (char) (int) Math.abs(104L), (char) (int) Math.abs(101.0), (char) Math.abs(32),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(99L), 'h',
                                    (char) Math.abs(111), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(119.0F), 'a', (char) Math.abs(121), (char) Math.abs(112),
                                    (char) (int) Math.abs(111.0), (char) (int) Math.abs(105.0), 'n',
                                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0F), (char) Math.abs(97),
                                    (char) (int) Math.abs(116.0F), ' ', (char) Math.abs(91)}) + startAt
                                    + new String(new char[]{(char) (int) Math.abs(93L)}));

                            // Java groups this as (ProfileTerritory and the character has a worker
                            // status) or (the gangster has no enemy gang instance). When either
                            // holds, this gangster does not block the start waypoint.
                            if (this instanceof ProfileTerritory && (gangsterWps.getKey().getCharacter().getWorkerStatus() != null) || gangsterWps.getKey().getEnemyGangInstance() == null)
                            {
                                Log.debug(new String(new char[]{(char) (int) Math.abs(73.0),
                                        (char) (int) Math.abs(103.0F), (char) (int) Math.abs(110L), (char) Math.abs(111), 'r',
                                        (char) Math.abs(105), 'n', (char) (int) Math.abs(103.0), (char) Math.abs(32), 'c',
                                        (char) (int) Math.abs(111L), (char) (int) Math.abs(109.0F), (char) Math.abs(112), 'e',
                                        't', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), 'g',
                                        (char) (int) Math.abs(32.0F), (char) (int) Math.abs(100.0),
                                        (char) (int) Math.abs(101.0), (char) (int) Math.abs(97.0F),
                                        (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F), 'r',
                                        (char) (int) Math.abs(32.0), 'b', (char) (int) Math.abs(101.0),
                                        (char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0F), 'u', 's',
                                        (char) (int) Math.abs(101L), (char) (int) Math.abs(32L), 'h',
                                        (char) (int) Math.abs(101L), ' ', (char) (int) Math.abs(105L), 's', ' ',
                                        (char) (int) Math.abs(110.0), (char) (int) Math.abs(111.0), 'n',
                                        (char) (int) Math.abs(45.0F), 'g', 'a', (char) Math.abs(110),
                                        (char) (int) Math.abs(103.0F), ' ', 'A', (char) (int) Math.abs(73.0),
                                        (char) Math.abs(32), (char) (int) Math.abs(40.0F)})
                                        + (!(gangsterWps.getKey().getCharacter().getWorkerStatus() != null) && gangsterWps.getKey().getEnemyGangInstance() == null)
                                        + new String(new char[]{')', (char) (int) Math.abs(32.0F), 'o',
                                        (char) (int) Math.abs(114.0F), (char) Math.abs(32), (char) Math.abs(112), 'l', 'a',
                                        (char) Math.abs(121), 'e', (char) (int) Math.abs(114.0), (char) (int) Math.abs(39.0),
                                        (char) Math.abs(115), (char) Math.abs(32), (char) Math.abs(119), (char) Math.abs(111),
                                        (char) (int) Math.abs(114L), (char) (int) Math.abs(107.0), (char) (int) Math.abs(101.0),
                                        'r', (char) (int) Math.abs(32.0F), '('}) + (gangsterWps.getKey().getCharacter().getWorkerStatus() != null)
                                        + new String(new char[]{(char) Math.abs(41)}));
                                // Moves on to the next gangster entry, so another gangster listing
                                // the same waypoint can still block it.
                                continue;
                            }
                        }

                        // The break leaves only the gangster loop; the enemy and distance checks
                        // below still run for this waypoint.
                        firstBlockedAt = w;
                        break;
                    }
                }
            }

            // For strict searches, enemy territory either empties the result or ends the
            // collection at this waypoint.
            if (start.checkEnemies && isInEnemyTerritory(w, start))
            {
                if (start.checkEnemies && dist < PED_IN_VIS_RANGE)
                {
                    return new ArrayList<>();
                }
                else
                {
                    firstBlockedAt = w;
                }
            }

            // Waypoints too far from the origin end the collection even when nothing else blocks
            // them.
            if (dist > INTERFERENCE_LENGTH)
            {
                firstBlockedAt = w;
            }


            // A blocked waypoint ends the run before it is added, so the result never contains
            // one.
            if (firstBlockedAt != null)
            {
                break;
            }
            else
            {
                // Duplicates are detected by position using Position.equals. alreadyMatched is
                // shared by every call in one rebuild, so each position is collected at most once,
                // by the first search that reaches it.
                Position p = new Position(w.getX(), w.getY());

                // Recording the position keeps later searches from returning it again and from
                // counting it twice in fromWaypoints.
                if (started && !alreadyMatched.contains(p))
                {
                    waypoints.add(w);
                    alreadyMatched.add(p);
                }
            }
        }

        // The waypoints run in route order from the cut to just before the first blocked one. The
        // list can be empty when every waypoint in range had already been matched.
        return waypoints;
    }

    /**
     * The pedestrian routes are requested from the map instance anew on each call.
     */
    private List<Route> getRoutes()
    {
        return mapInstance.getPedestrianRoutes();
    }

    /**
     * Starting points for the route searches; an empty list leaves the territory empty after a
     * rebuild.
     */
    abstract List<SearchOrigin> getOrigins();
    /**
     * Gangsters for which this returns false are skipped when blocked waypoints are gathered, so
     * they never limit the territory.
     */
    abstract boolean canClaim(Gangster p);

    /**
     * The waypoint's coordinates are tested against each enemy gang's territory in turn, and the
     * first one that contains them returns true.
     */
    private boolean isInEnemyTerritory(Route.WayPoint w, SearchOrigin o)
    {
        for (EnemyGangInstance e : mapInstance.getEnemyGangs())
        {
            if (e.getTerritory().containsPoint(w.getX(), w.getY()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A rebuild assigns a zero-size rectangle before computing, so this throws only before the
     * first rebuild.
     */
    public Rectangle getBounds()
    {
        if (bounds == null)
        {
            throw new IllegalStateException(new String(new char[]{(char) (int) Math.abs(84.0), 'e',
                    (char) (int) Math.abs(114.0F), (char) Math.abs(114), 'i', 't', 'o', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(121.0F), ' ', 'h', (char) (int) Math.abs(97.0F), (char) Math.abs(115),
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(111.0F),
                    (char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(98.0F),
                    (char) (int) Math.abs(101L), 'e', (char) (int) Math.abs(110L), (char) (int) Math.abs(32.0),
                    (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(105L),
                    (char) Math.abs(116), (char) (int) Math.abs(105L), 'a', 'l', (char) Math.abs(105),
                    (char) (int) Math.abs(122.0F), (char) (int) Math.abs(101.0), (char) (int) Math.abs(100L)}));
        }

        return bounds;
    }

    /**
     * The readiness test looks at outlines, not at this field. It reads 0 while a rebuild runs and
     * whenever the computation ended early.
     */
    public int getCoveragePercent()
    {
        if (outlines == null)
        {
            throw new IllegalStateException(new String(new char[]{'T', (char) (int) Math.abs(101L), 'r',
                    (char) (int) Math.abs(114.0), (char) Math.abs(105), 't', 'o', (char) (int) Math.abs(114.0), 'y',
                    (char) (int) Math.abs(32L), 'h', 'a', 's', (char) (int) Math.abs(32.0F),
                    (char) (int) Math.abs(110.0), 'o', (char) (int) Math.abs(116.0F), ' ', (char) (int) Math.abs(98.0),
                    (char) (int) Math.abs(101L), 'e', (char) Math.abs(110), (char) Math.abs(32), 'i', 'n',
                    (char) (int) Math.abs(105L), (char) (int) Math.abs(116L), (char) (int) Math.abs(105L),
                    (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(122.0F), (char) Math.abs(101), (char) (int) Math.abs(100.0)}));
        }

        return coveragePercent;
    }

    /**
     * Returns the live list; it is empty after the reset and replaced when the computation
     * completes.
     */
    public List<List<Shape.Point>> getOutlines()
    {
        if (outlines == null)
        {
            throw new IllegalStateException(new String(new char[]{'T', 'e', (char) (int) Math.abs(114.0),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0), (char) Math.abs(116), 'o', 'r', 'y',
                    (char) Math.abs(32), 'h', (char) (int) Math.abs(97.0F), (char) (int) Math.abs(115.0), ' ', 'n',
                    (char) (int) Math.abs(111.0F), (char) Math.abs(116), (char) Math.abs(32),
                    (char) (int) Math.abs(98L), (char) Math.abs(101), (char) Math.abs(101), 'n', ' ', 'i',
                    (char) (int) Math.abs(110.0), 'i', (char) Math.abs(116), (char) (int) Math.abs(105L),
                    (char) (int) Math.abs(97L), (char) (int) Math.abs(108L), (char) Math.abs(105),
                    (char) (int) Math.abs(122L), (char) (int) Math.abs(101L), (char) (int) Math.abs(100L)}));
        }

        return outlines;
    }

    /**
     * The bounds rectangle gives a quick rejection. Each path is then tested with
     * isPointInPolygon, and any nonzero result from any path counts as inside.
     */
    public boolean containsPoint(int x, int y)
    {
        if (outlines == null)
        {
            throw new IllegalStateException(new String(new char[]{'T', (char) Math.abs(101), 'r',
                    (char) (int) Math.abs(114L), 'i', (char) Math.abs(116), 'o', (char) Math.abs(114),
                    (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0), (char) (int) Math.abs(104L), 'a',
                    (char) (int) Math.abs(115.0F), (char) (int) Math.abs(32L), 'n', (char) (int) Math.abs(111.0F), 't',
                    (char) (int) Math.abs(32.0), 'b', (char) Math.abs(101), (char) (int) Math.abs(101.0F), 'n',
                    (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110L),
                    (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116L), (char) (int) Math.abs(105.0),
                    (char) Math.abs(97), (char) (int) Math.abs(108.0), (char) (int) Math.abs(105.0F),
                    (char) (int) Math.abs(122.0F), (char) Math.abs(101), (char) Math.abs(100)}));
        }

        // While a rebuild runs, bounds is the zero-size reset rectangle, so no point passes this
        // test.
        if (!getBounds().containsPoint(x, y))
        {
            return false;
        }

        // These are the unsmoothed offset polygons, not outlines, so the inside test follows the
        // shapes from before simplification.
        for (Path path : paths)
        {
            int wn = path.isPointInPolygon(new LongPoint(x, y));

            if (wn != 0) return true;
        }

        return false;
    }

    /**
     * The position is rounded to whole coordinates before the test.
     */
    public boolean containsPosition(Position p)
    {
        return containsPoint(p.getRoundedX(), p.getRoundedY());
    }

    /**
     * Same as containsPoint.
     */
    public boolean contains(int x, int y)
    {
        return containsPoint(x, y);
    }

    /**
     * Same as containsPosition.
     */
    public boolean contains(Position p)
    {
        return containsPosition(p);
    }


    /**
     * True as soon as any rebuild has started, because the reset assigns an empty outline list. An
     * empty or half-built territory also reports ready.
     */
    public boolean isReady()
    {
        return outlines != null;
    }

    /**
     * Rebuild this territory. Unless {@code isPlayerPlaced} is set the rebuild is scheduled instead of run at once.
     * The callback, if any, is invoked once the rebuild has ended, also when it ended early or failed.
     */
    public void rebuild(final Callback callback, boolean isPlayerPlaced)
    {
        // The whole computation is wrapped in a Callback so the same code can run either as a
        // worker task or directly on the calling thread.
        final Callback rebuild = new Callback()
        {
            @Override
            public void perform()
            {
                // The try/finally makes sure the caller's callback runs after early returns and
                // after exceptions as well.
                try {
                    // Resets all four fields first, so readers see an empty territory until a
                    // computation completes. Early returns leave exactly this state.
                    outlines = new ArrayList<>();
                    coveragePercent = 0;
                    paths = new Paths();
                    bounds = new Rectangle(0, 0, 0, 0);

                    // The territory is computed only when MapScreen.isWorkerMode() is false, no
                    // tutorial is to be shown and there is no multiplayer session. Otherwise it
                    // keeps the empty reset state.
                    if (!MapScreen.isWorkerMode() && !MapScreen.shouldShowTutorial() && MultiplayerManager.getInstance().getCurrentSession() == null)
                    {
                        // Read once per rebuild; the same list drives both the debug count and the
                        // searches below.
                        List<SearchOrigin> origins = getOrigins();

                        // Debug log of how many origins will be searched.
                        Log.debug(new String(new char[]{(char) (int) Math.abs(67L), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(108L), 'c', (char) Math.abs(117),
                                (char) (int) Math.abs(108.0F), (char) Math.abs(97), 't',
                                (char) (int) Math.abs(105.0), (char) Math.abs(110),
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32.0), 't',
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(114.0F), (char) (int) Math.abs(105.0F), 't',
                                (char) (int) Math.abs(111L), (char) (int) Math.abs(114L), 'y', ' ', 'u',
                                (char) Math.abs(115), (char) (int) Math.abs(105.0),
                                (char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(32.0)})
                                + origins.size() + new String(new char[]{' ', (char) (int) Math.abs(97.0), 'n',
                                'c', (char) (int) Math.abs(104.0), 'o', 'r', (char) (int) Math.abs(40.0F),
                                (char) Math.abs(115), (char) (int) Math.abs(41.0)}));

                        // With no origins, the rebuild ends here with the empty reset state; the
                        // finally block still runs the callback.
                        if (origins.isEmpty())
                        {
                            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), 'l',
                                    (char) (int) Math.abs(97.0F), (char) Math.abs(121),
                                    (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F),
                                    (char) (int) Math.abs(32L), (char) (int) Math.abs(104.0F), 'a',
                                    (char) Math.abs(115), ' ', (char) (int) Math.abs(110L),
                                    (char) (int) Math.abs(111.0), ' ', (char) (int) Math.abs(116.0F), 'e',
                                    (char) (int) Math.abs(114L), 'r', (char) (int) Math.abs(105.0F),
                                    (char) (int) Math.abs(116L), 'o', (char) (int) Math.abs(114L),
                                    (char) (int) Math.abs(121L)}));
                            return;
                        }

                        // waypoints within twice the sight range of each eligible gangster
                        Map<Gangster, List<Route.WayPoint>> gangsterWaypointsToIgnore = new HashMap<>();
                        // Holds the state ids of groups that already contributed blocked
                        // waypoints. Later members of the same group are skipped, so one member
                        // speaks for the group.
                        Set<Object> handledAiPlayersInGroups = new HashSet<>();

                        // Shared with the road-area step below for bounds, overlap, elevation and
                        // nearest-waypoint queries.
                        MapInstanceAbstract.MapQueryAbstract mapQuery = mapInstance.getMapQuery();

                        // Only Gangster AIs take part, and only those whose one-by-one spot is on
                        // the accessible map, that are alive and that have an anchor position.
                        for (AI gangster : mapInstance.getAis())
                        {
                            if (gangster instanceof Gangster && !mapQuery.isOffAccessibleMapOrOutofBounds(gangster.getX(), gangster.getY(), 1, 1, null, null))
                            {
                                Gangster g = (Gangster) gangster;
                                if (!g.isDead() && g.getAnchorPosition() != null)
                                {
                                    // The gangster is skipped when the subclass rejects it or when
                                    // another member of its group has already been handled.
                                    if (!canClaim(g)
                                            || (g.getState() != null && handledAiPlayersInGroups.contains(g.getState().getId())))
                                    {
                                        continue;
                                    }

                                    // Centre of the hit box, measured from the anchor. Example:
                                    // anchor x 1000, hit box min x -20 and width 40 give 1000 - 20
                                    // + 20 = 1000.
                                    int x = g.getAnchorPosition().getRoundedX() + gangster.getHitBounds().getMinX2() + gangster.getHitBounds().getWidth() / 2;
                                    int y = g.getAnchorPosition().getRoundedY() + gangster.getHitBounds().getMinY2() + gangster.getHitBounds().getHeight() / 2;

                                    // Every waypoint on any route within twice the pedestrian
                                    // sight range of that centre becomes blocked for this
                                    // gangster.
                                    for (Route r : getRoutes())
                                    {
                                        for (Route.WayPoint w : r.getWaypoints())
                                        {
                                            if (GeometryUtil.distance(w.getX(), w.getY(), x, y) <= Pedestrian.sightRange * 2)
                                            {
                                                // The list is created lazily, so only gangsters with
                                                // at least one nearby waypoint get an entry.
                                                List<Route.WayPoint> wps = gangsterWaypointsToIgnore.get(gangster);
                                                if (wps == null)
                                                {
                                                    wps = new ArrayList<>();
                                                    gangsterWaypointsToIgnore.put(g, wps);
                                                }

                                                wps.add(w);

                                                // The group is marked only once a waypoint was in
                                                // range. A member with nothing nearby leaves the
                                                // group open for the next member.
                                                if (g.getState() != null)
                                                {
                                                    handledAiPlayersInGroups.add(g.getState().getId());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Shared with every filterWayPoints call in this rebuild to keep a
                        // position from being collected twice.
                        List<Position> waypointsMatched = new ArrayList<>();
                        // One entry per search that returned waypoints; each entry is a run along
                        // a single route.
                        List<List<Route.WayPoint>> elements = new ArrayList<>();
                        // Counts collected waypoints, which after de-duplication means distinct
                        // positions.
                        int fromWaypoints = 0;
                        // Counts every waypoint of every route, the denominator of
                        // coveragePercent.
                        int totalWaypoints = 0;
                        for (Route r : getRoutes())
                        {
                            totalWaypoints += r.getWaypoints().size();

                            // Every waypoint within sight range of an origin starts its own
                            // search. Neighbouring starts give overlapping runs, and
                            // alreadyMatched keeps later searches from repeating positions.
                            for (Route.WayPoint w : r.getWaypoints())
                            {
                                for (SearchOrigin s : origins)
                                {
                                    if (GeometryUtil.distance(s.position.getRoundedX(),
                                            s.position.getRoundedY(),
                                            w.getX(), w.getY()) <= Pedestrian.sightRange)
                                    {
                                        List<Route.WayPoint> waypoints = filterWayPoints(s, r, w, waypointsMatched, gangsterWaypointsToIgnore);

                                        if (!waypoints.isEmpty())
                                        {
                                            fromWaypoints += waypoints.size();
                                            elements.add(waypoints);
                                        }
                                    }
                                }
                            }
                        }

                        // No search collected anything, so the territory stays empty and the
                        // callback still runs.
                        if (elements.isEmpty())
                        {
                            Log.debug(new String(new char[]{'P', (char) (int) Math.abs(108L),
                                    (char) (int) Math.abs(97L), (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(101.0), 'r', (char) (int) Math.abs(32.0F), 'h',
                                    (char) (int) Math.abs(97.0), 's', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(110L), (char) (int) Math.abs(111.0F),
                                    (char) Math.abs(32), (char) (int) Math.abs(116.0F),
                                    (char) Math.abs(101), (char) (int) Math.abs(114.0),
                                    (char) (int) Math.abs(114.0), (char) (int) Math.abs(105.0),
                                    (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111.0),
                                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(121L),
                                    (char) (int) Math.abs(32L), (char) Math.abs(40), 'e',
                                    (char) Math.abs(118), 'e', (char) Math.abs(110),
                                    (char) (int) Math.abs(32.0F), 't', (char) (int) Math.abs(104.0F), 'o',
                                    (char) Math.abs(117), 'g', 'h', (char) (int) Math.abs(32L),
                                    (char) (int) Math.abs(109L), (char) Math.abs(97), (char) Math.abs(112),
                                    (char) Math.abs(32), 'i', (char) (int) Math.abs(115.0F), ' ',
                                    (char) (int) Math.abs(117.0), (char) Math.abs(110),
                                    (char) (int) Math.abs(108.0), (char) (int) Math.abs(111L),
                                    (char) (int) Math.abs(99L), (char) (int) Math.abs(107.0F),
                                    (char) Math.abs(101), (char) (int) Math.abs(100.0F),
                                    (char) (int) Math.abs(63L), (char) Math.abs(41)}));
                            return;
                        }

                        // Road areas found over the accessible area; their outlines become the
                        // street points that are matched to waypoints.
                        List<MapArea> areas = mapInstance.getMapQuery().findRoadAreas(mapInstance.getAccessibleArea());

                        // Holds each area's outline points in order, and each point keeps its
                        // nearest waypoint.
                        Map<MapArea, List<StreetPoint>> areaPoints = new HashMap<>();
                        for (final MapArea a : areas)
                        {
                            List<StreetPoint> streetpoints = new ArrayList<>();
                            areaPoints.put(a, streetpoints);

                            // Other road areas overlapping this one. The area itself is removed so
                            // that its own points are not treated as covered.
                            List<MapArea> overlapping = mapQuery.findRoadAreas(a.getShape());
                            overlapping.remove(a);

                            Shape.Point[] points = a.getShape().getPoints();
                            // Closes the outline when its first and last points differ. This needs
                            // a shape with at least one point.
                            if (!points[0].equals(points[points.length - 1]))
                            {
                                // close the outline by repeating the first point
                                Shape.Point[] closed = new Shape.Point[points.length + 1];
                                // Copies the points into an array one slot longer; the extra slot
                                // holds a copy of the first point.
                                for (int i = 0; i < points.length; i++)
                                {
                                    closed[i] = points[i];
                                }

                                closed[closed.length - 1] = new Shape.Point(closed[0].getX(), closed[0].getY());
                                points = closed;
                            }

                            // Simplifies the closed outline with a tolerance of 100, leaving fewer
                            // points for the nearest-waypoint lookups below.
                            points = GeometryUtil.simplifyPolyline(points, 100, false);

                            for (Shape.Point p : points)
                            {
                                // Points lying inside another road area are left out entirely. The
                                // area's remaining points then follow one another directly, so a
                                // run is not broken where such a point was.
                                boolean inPeripheralPosition = false;
                                for (MapArea overlap : overlapping)
                                {
                                    if (overlap.getShape().containsPoint(p.getX(), p.getY()))
                                    {
                                        inPeripheralPosition = true;
                                        break;
                                    }
                                }

                                if (!inPeripheralPosition)
                                {
                                    // Looks up the nearest route waypoint at the point's own
                                    // elevation; when none is found, null is stored as the
                                    // waypoint.
                                    MapInstanceAbstract.RouteAndWaypoint result = mapQuery.getRouteWaypointNearest(p.getX(), p.getY(), mapQuery.getElevationAbsoluteForPoint(p.getX(), p.getY()));

                                    streetpoints.add(new StreetPoint(p.getX(), p.getY(), result == null ? null : result.waypoint));
                                }
                            }
                        }

                        // Each entry is a run of consecutive outline points whose waypoints were
                        // collected; every run here has at least two points.
                        List<List<StreetPoint>> finishedElements = new ArrayList<>();
                        {
                            // every waypoint matched for this territory
                            List<Route.WayPoint> everyWaypoint = new ArrayList<>();

                            // Flattens all runs into one list for the membership test below.
                            for (List<Route.WayPoint> line : elements)
                            {
                                everyWaypoint.addAll(line);
                            }

                            // split each area's street points into runs of matched points
                            for (List<StreetPoint> l : areaPoints.values())
                            {
                                List<StreetPoint> current = null;

                                // Consecutive matched points form a run, and any unmatched point
                                // closes it. Example: matched, matched, unmatched, matched,
                                // matched, matched gives runs of 2 and 3. A single matched point
                                // between unmatched ones is dropped.
                                for (StreetPoint p : l)
                                {
                                    if (everyWaypoint.contains(p.waypoint))
                                    {
                                        if (current == null)
                                        {
                                            current = new ArrayList<>();
                                        }

                                        current.add(p);

                                    }
                                    else
                                    {
                                        if (current != null && current.size() > 1)
                                        {
                                            finishedElements.add(current);
                                        }
                                        current = null;
                                    }
                                }

                                // Flushes the run still open at the end of the outline. Runs are
                                // not joined across the outline's start, so a run that wraps
                                // around it becomes two runs.
                                if (current != null && current.size() > 1)
                                {
                                    finishedElements.add(current);
                                }
                            }
                        }

                        // Rounded share of collected waypoints. Example: 30 collected out of 120
                        // gives 30 / 120 * 100 = 25, so 25.
                        coveragePercent = fromWaypoints == 0 ? 0 : Math.round(fromWaypoints / (float) totalWaypoints * 100f);
                        // Debug log of collected and total waypoints and the resulting percentage.
                        Log.debug(new String(new char[]{(char) Math.abs(67), (char) Math.abs(97),
                                (char) (int) Math.abs(108.0F), 'c', (char) (int) Math.abs(117.0),
                                (char) (int) Math.abs(108.0), 'a', (char) (int) Math.abs(116.0F),
                                (char) (int) Math.abs(101L), (char) Math.abs(100),
                                (char) (int) Math.abs(32.0), 't', (char) (int) Math.abs(101L), 'r', 'r',
                                'i', (char) (int) Math.abs(116.0F), (char) (int) Math.abs(111L),
                                (char) (int) Math.abs(114L), (char) (int) Math.abs(121.0F),
                                (char) (int) Math.abs(32.0), 'p', 'e', (char) Math.abs(114),
                                (char) (int) Math.abs(99L), (char) (int) Math.abs(101L), 'n',
                                (char) (int) Math.abs(116.0F), 'a', (char) (int) Math.abs(103.0),
                                (char) (int) Math.abs(101.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(111.0), (char) Math.abs(119), 'n',
                                (char) (int) Math.abs(101.0F), (char) Math.abs(100),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(40L)}) + fromWaypoints
                                + new String(new char[]{(char) (int) Math.abs(47.0)}) + totalWaypoints
                                + new String(new char[]{' ', (char) Math.abs(119), 'a', 'y',
                                (char) (int) Math.abs(112.0F), (char) (int) Math.abs(111.0F), 'i',
                                (char) Math.abs(110), (char) (int) Math.abs(116L),
                                (char) (int) Math.abs(115L), ')', ' ', '=', (char) (int) Math.abs(32.0)})
                                + coveragePercent + new String(new char[]{(char) Math.abs(37)}));

                        // convert to clipper paths, then offset them
                        Log.debug(new String(new char[]{(char) (int) Math.abs(67.0F), (char) Math.abs(114), 'e',
                                (char) (int) Math.abs(97.0), 't', (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110.0), 'g', ' ', 'a', (char) (int) Math.abs(114.0),
                                (char) (int) Math.abs(114.0), (char) (int) Math.abs(97.0),
                                (char) (int) Math.abs(121.0F), (char) (int) Math.abs(32.0),
                                (char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0F), ' ', 'p',
                                (char) (int) Math.abs(111.0), 'i', 'n', 't', (char) Math.abs(115)}));
                        // This local Paths shadows the field; each matched run becomes one open
                        // polyline with rounded coordinates.
                        Paths paths = new Paths();
                        for (List<StreetPoint> streetPoints : finishedElements)
                        {
                            Path path = new Path();
                            for (Position p : streetPoints)
                            {
                                // Coordinates are rounded to whole numbers because the clipper
                                // types use long integers.
                                path.add(new LongPoint(p.getRoundedX(), p.getRoundedY()));
                            }

                            paths.add(path);
                        }

                        // Debug log emitted before the offset step.
                        Log.debug(new String(new char[]{'A', 'd', 'd', (char) (int) Math.abs(105L),
                                (char) Math.abs(110), 'g', (char) (int) Math.abs(32.0),
                                (char) Math.abs(108), (char) (int) Math.abs(105.0F),
                                (char) (int) Math.abs(110L), (char) (int) Math.abs(101L), ' ',
                                (char) (int) Math.abs(98L), (char) (int) Math.abs(117.0F),
                                (char) (int) Math.abs(102L), 'f', (char) Math.abs(101), 'r'}));

                        // PolygonOps.offsetPaths with a delta of 250 turns the polylines into the
                        // polygons that make up the territory.
                        Paths newPaths = PolygonOps.offsetPaths(paths, 250, false);

                        // remove paths whose bounds lie within the bounds of another path
                        List<Path> n = new ArrayList<>();
                        // Compares every pair of offset polygons by bounding rectangle. When one
                        // rectangle contains the other, the inner polygon is marked for removal.
                        for (final Path path : newPaths)
                        {
                            Paths test = new Paths();
                            test.add(path);

                            // getBounds belongs to Paths, so each path is wrapped in a one-element
                            // Paths to obtain its own rectangle.
                            LongRect b = test.getBounds();
                            final Rectangle bounds = new Rectangle((int) b.left, (int) b.top, (int) (b.right - b.left), (int) (b.bottom - b.top));

                            for (Path comparison : newPaths)
                            {
                                // Skips the path itself, and any path equal to it, so a polygon is
                                // never compared with itself.
                                if (path.equals(comparison)) continue;

                                test = new Paths();
                                test.add(comparison);

                                b = test.getBounds();
                                Rectangle comparisonRectangle = new Rectangle((int) b.left, (int) b.top, (int) (b.right - b.left), (int) (b.bottom - b.top));

                                if (bounds.containsRectangle(comparisonRectangle))
                                {
                                    n.add(comparison);
                                }
                                else if (comparisonRectangle.containsRectangle(bounds))
                                {
                                    n.add(path);
                                }
                            }
                        }

                        // Marked polygons are removed from the list; each pair is visited in both
                        // orders, so a polygon may have been marked twice.
                        newPaths.removeAll(n);

                        // Debug log emitted before converting to pixel points.
                        Log.debug(new String(new char[]{'C', (char) Math.abs(111), 'n',
                                (char) (int) Math.abs(118.0), (char) (int) Math.abs(101L),
                                (char) Math.abs(114), (char) (int) Math.abs(116L), 'i', 'n',
                                (char) (int) Math.abs(103.0), (char) (int) Math.abs(32L),
                                (char) Math.abs(99), (char) Math.abs(108), (char) (int) Math.abs(105L),
                                (char) (int) Math.abs(112L), (char) Math.abs(112),
                                (char) (int) Math.abs(101.0), (char) Math.abs(114),
                                (char) (int) Math.abs(32.0), (char) (int) Math.abs(112.0), 'a',
                                (char) (int) Math.abs(116.0F), (char) (int) Math.abs(104.0F),
                                (char) (int) Math.abs(115L)}));
                        // Converts the kept polygons into lists of Shape.Point, narrowing the long
                        // coordinates to int.
                        List<List<Shape.Point>> pixelPositions = new ArrayList<List<Shape.Point>>();
                        for (Path path : newPaths)
                        {
                            List<Shape.Point> pointList = new ArrayList<>();
                            pixelPositions.add(pointList);

                            for (LongPoint p : path)
                            {
                                pointList.add(new Shape.Point((int) p.getX(), (int) p.getY()));
                            }
                        }

                        // Debug log of the polygon count before simplification.
                        Log.debug(new String(new char[]{'R', 'e', (char) (int) Math.abs(100.0F),
                                (char) (int) Math.abs(117.0), 'c', (char) (int) Math.abs(105.0), 'n',
                                (char) (int) Math.abs(103L), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(115.0F), (char) Math.abs(104),
                                (char) (int) Math.abs(97L), (char) Math.abs(112), 'e',
                                (char) (int) Math.abs(44L), ' ', (char) (int) Math.abs(112L),
                                (char) (int) Math.abs(97.0), (char) Math.abs(116),
                                (char) (int) Math.abs(104.0F), 's', (char) Math.abs(32),
                                (char) Math.abs(98), (char) (int) Math.abs(101.0F), 'f',
                                (char) (int) Math.abs(111L), (char) Math.abs(114),
                                (char) (int) Math.abs(101.0), (char) (int) Math.abs(32L),
                                (char) (int) Math.abs(114L), 'e', (char) (int) Math.abs(100.0), 'u',
                                (char) (int) Math.abs(99.0F), (char) (int) Math.abs(101.0),
                                (char) (int) Math.abs(100L), ' ', '=', (char) (int) Math.abs(32L)})
                                + pixelPositions.size());

                        // Edits the point lists in place; newPaths is left as it is, so
                        // containsPoint still tests the unsmoothed polygons.
                        simplifyOutlines(pixelPositions);

                        // Debug log of the polygon count after simplification.
                        Log.debug(new String(new char[]{(char) (int) Math.abs(80.0F), (char) (int) Math.abs(97L),
                                't', (char) (int) Math.abs(104.0F), (char) (int) Math.abs(115.0F),
                                (char) Math.abs(32), (char) (int) Math.abs(97.0F), 'f',
                                (char) (int) Math.abs(116L), 'e', (char) Math.abs(114),
                                (char) (int) Math.abs(32L), (char) (int) Math.abs(114.0F),
                                (char) (int) Math.abs(101L), (char) Math.abs(100), 'u', (char) Math.abs(99),
                                (char) Math.abs(101), (char) (int) Math.abs(100.0), (char) Math.abs(32),
                                (char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F)}) + pixelPositions.size());

                        // set current paths
                        outlines = pixelPositions;
                        // The Territory.this prefix is needed because the local paths declared
                        // above hides the field.
                        Territory.this.paths = newPaths;


                        // The union bounds of all kept polygons. The rectangle named bounds inside
                        // the loop above has gone out of scope, so this assigns the field.
                        LongRect b = newPaths.getBounds();
                        bounds = new Rectangle((int) b.left, (int) b.top, (int) (b.right - b.left), (int) (b.bottom - b.top));

                    }
                }
                finally
                {
                    // Runs whether the computation finished, returned early or threw.
                    if (callback != null) callback.perform();
                }
            }
        };

        // When the player did not place the territory, the computation is submitted as a task to
        // the platform's worker host and this method returns before it runs; the fields are then
        // written from that task.
        if (!isPlayerPlaced)
        {
            PrivabexEngineCoreLoader.getPlatform().getWorkerHost().submit(PrivabexEngineCoreLoader.getPlatform().getWorkerHost().createTask(rebuild));
        }
        else
        {
            // A player-placed territory is computed on the calling thread, so the result and the
            // callback are done before this method returns.
            rebuild.perform();
        }
    }

    /**
     * Removes from each outline the points that form sharp turns or that lie within 50 of the
     * previous point. It edits the lists in place and calls itself again when anything was
     * removed.
     */
    private void simplifyOutlines(List<List<Shape.Point>> outlines)
    {
        // Set once any point has been dropped; it triggers the repeat pass over all outlines.
        boolean changesMade = false;
        for (List<Shape.Point> path : outlines)
        {
            List<Shape.Point> n = new ArrayList<>();
            for (int i = 0; i < path.size(); i++)
            {
                Shape.Point p = path.get(i);

                // previous is the last point kept so far. For the first point it wraps around to
                // the outline's last point. next is the original neighbour and wraps around to the
                // first point.
                Shape.Point previous = !n.isEmpty() ? n.get(n.size() - 1) : path.get(i == 0 ? path.size() - 1 : i - 1);
                Shape.Point next = i < path.size() - 1 ? path.get(i + 1) : path.get(0);

                // remove sharp corners
                {
                    // Compares the angle from previous to p with the angle from p to next. A
                    // difference above 150 degrees means the outline nearly doubles back at p, and
                    // p is dropped.
                    double degree = GeometryUtil.angularDistance(GeometryUtil.angleDegrees(p.getX(), p.getY(), previous.getX(), previous.getY()),
                            GeometryUtil.angleDegrees(next.getX(), next.getY(), p.getX(), p.getY()));

                    if (degree > 150)
                    {
                        changesMade = true;
                        continue;
                    }
                }

                // remove points closer than 50 to the previous point
                {
                    // Offset from the previous point. Example: 30 and 40 give a distance of
                    // exactly 50, which is kept, while 30 and 39 give about 49.2, which is
                    // dropped.
                    int a = p.getX() - previous.getX(),
                            b = p.getY() - previous.getY();

                    double c = Math.sqrt(a * a + b * b);
                    if (c < 50)
                    {
                        changesMade = true;
                        continue;
                    }
                }

                n.add(p);
            }

            // Debug log of each outline's point count before and after this pass.
            Log.debug(new String(new char[]{(char) (int) Math.abs(80.0), (char) Math.abs(97), (char) (int) Math.abs(116L),
                    (char) (int) Math.abs(104.0), ' ', (char) (int) Math.abs(98L), (char) (int) Math.abs(101.0), 'f',
                    'o', 'r', (char) (int) Math.abs(101.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(115L),
                    (char) Math.abs(105), (char) (int) Math.abs(109L), (char) (int) Math.abs(112L),
                    (char) Math.abs(108), 'i', (char) (int) Math.abs(102.0), (char) (int) Math.abs(121.0F),
                    (char) (int) Math.abs(32.0), '=', (char) Math.abs(32)}) + path.size()
                    + new String(new char[]{(char) (int) Math.abs(32L), (char) (int) Math.abs(112L),
                    (char) (int) Math.abs(111.0F), (char) Math.abs(105), (char) (int) Math.abs(110.0), 't',
                    (char) (int) Math.abs(115L), (char) Math.abs(44), ' ', (char) (int) Math.abs(97.0F),
                    (char) (int) Math.abs(102L), (char) (int) Math.abs(116.0), (char) Math.abs(101),
                    (char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(61),
                    (char) (int) Math.abs(32L)}) + n.size() + new String(new char[]{' ',
                    (char) (int) Math.abs(112.0F), (char) Math.abs(111), (char) (int) Math.abs(105.0),
                    (char) (int) Math.abs(110L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(115L)}));

            // Clears and refills the same list so the caller's outline lists hold the result.
            path.clear();
            path.addAll(n);

            // When a point was dropped, the whole set of outlines is processed again, because
            // removing a point changes the angles and distances of its neighbours.
            if (changesMade)
            {
                simplifyOutlines(outlines);
            }
        }
    }

    /**
     * A street point, that is, a road-outline position paired with the nearest route waypoint
     * found for it.
     */
    private static class StreetPoint extends Position
    {
        private static final long serialVersionUID = 1L;

        /**
         * Null when no waypoint was near. Only points whose waypoint was collected extend a run.
         */
        private Route.WayPoint waypoint;

        public StreetPoint(int x, int y, Route.WayPoint waypoint)
        {
            super(x, y);

            this.waypoint = waypoint;
        }
    }
}
