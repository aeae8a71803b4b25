/*
 * Derives search origins for a territory from a player profile and the live map instance. When the
 * profile has cleared positions, the list starts with the route waypoint nearest the home player's
 * start, followed by each cleared position. After those, each free worker that has no nearby
 * non-leader gangster adds an origin at the centre of its hit bounds. Only these worker origins
 * pass false as the second SearchOrigin argument. Any non-leader gangster may claim this
 * territory.
 */
package privabex.engine.client.domain2;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.entity.MapClearedPosition;
import privabex.engine.client.domain.entity.Profile;
import privabex.engine.client.domain.entity.WorkerStatus;
import privabex.engine.client.domain.geometry.GeometryUtil;
import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.AI;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.Log;

public class ProfileTerritory extends Territory
{
	private Profile profile;
	
	public ProfileTerritory(final MapInstanceAbstract myMapInstance, final Profile myProfile)
	{
		super(myMapInstance);
		this.profile = myProfile;
	}
	
	/**
	 * Copies the positions out of the profile's map-state cleared entries, keeping their order; an
	 * empty result makes getOrigins skip the home origin.
	 */
	private List<Position> getClearedPositions()
	{
		final List<Position> result = new ArrayList<Position>();
		for (final MapClearedPosition p : this.profile.getMapState().getClearedPositions())
		{
			result.add(p.getPosition());
		}
		return result;
	}
	
	@Override
	List<SearchOrigin> getOrigins()
	{
		final List<SearchOrigin> result = new ArrayList<SearchOrigin>();
		final List<Position> clearedPositions = this.getClearedPositions();
		// The home origin is added only when something is cleared, so a profile with no cleared
		// positions and no free workers yields an empty list.
		if (!clearedPositions.isEmpty())
		{
			// Centre of the home player's bounding box, moved to the closest position on the map.
			int startX = this.mapInstance.getPlayerStartPosition().getRoundedX();
			startX += this.mapInstance.getHumanPlayer().getBoundingBox().getMinX2();
			// Width / 2 is integer division, so for a positive odd width the centre rounds down
			// toward the minimum edge, e.g. width 5 adds 2.
			startX += this.mapInstance.getHumanPlayer().getBoundingBox().getWidth() / 2;
			
			int startY = this.mapInstance.getPlayerStartPosition().getRoundedY();
			startY += this.mapInstance.getHumanPlayer().getBoundingBox().getMinY2();
			startY += this.mapInstance.getHumanPlayer().getBoundingBox().getHeight() / 2;
			
			
			MapInstanceAbstract.MapQueryAbstract mq = this.mapInstance.getMapQuery();
			// The nearest route waypoint is looked up at the absolute elevation of the computed
			// point, and its rounded coordinates replace the raw centre.
			MapInstanceAbstract.RouteAndWaypoint closestPosition = mq.getRouteWaypointNearest(startX, startY, mq.getElevationAbsoluteForPoint(startX, startY));
			startX = closestPosition.waypoint.getPosition().getRoundedX();
			startY = closestPosition.waypoint.getPosition().getRoundedY();
			result.add(new SearchOrigin(new Position(startX, startY), true));
		}
		for (final Position p : clearedPositions)
		{
			result.add(new SearchOrigin(p, true));
		}
		for (final WorkerStatus ws : this.profile.getFreeWorkers())
		{
			// Check if we have a gangster near this worker.
			boolean found = false;
			int startX = 0;
			int startY = 0;
			// Only gangsters that have an anchor position and are not leaders can count as
			// covering this worker.
			for (final AI ai : this.mapInstance.getAis())
			{
				if (!(ai instanceof Gangster))
				{
					continue;
				}
				final Gangster gangster = (Gangster) ai;
				if (gangster.getAnchorPosition() == null)
				{
					continue;
				}
				if (gangster.isLeaderGangster())
				{
					continue;
				}
				// The anchor must be strictly closer than 200 to the worker's position; at exactly
				// 200 the worker still gets its own origin.
				if (GeometryUtil.distanceBetween(gangster.getAnchorPosition(), ws.getWorker().getPosition()) < 200)
				{
					// Logs a debug message that includes the worker's position.
					Log.debug(new String(new char[]{(char) (int) Math.abs(78.0), 'o', (char) (int) Math.abs(116L),
							(char) (int) Math.abs(32.0F), (char) (int) Math.abs(97.0), (char) (int) Math.abs(100.0),
							(char) Math.abs(100), (char) (int) Math.abs(105.0F), (char) (int) Math.abs(110.0F), 'g',
							' ', 'a', (char) (int) Math.abs(110L), (char) Math.abs(99), 'h', 'o',
							(char) (int) Math.abs(114.0F), ' ', (char) (int) Math.abs(102L),
							(char) (int) Math.abs(111L), (char) (int) Math.abs(114.0), (char) (int) Math.abs(32.0F),
							(char) (int) Math.abs(112L), (char) (int) Math.abs(108.0F), 'a',
							(char) (int) Math.abs(121L), (char) (int) Math.abs(101.0F), (char) (int) Math.abs(114L),
							(char) (int) Math.abs(39L), (char) (int) Math.abs(115L), (char) (int) Math.abs(32.0), 'd',
							'e', (char) (int) Math.abs(97L), 'l', (char) (int) Math.abs(101.0),
							(char) (int) Math.abs(114.0F), (char) (int) Math.abs(32.0), (char) Math.abs(97),
							(char) (int) Math.abs(116L), (char) (int) Math.abs(32L), (char) (int) Math.abs(91.0)})
							+ ws.getWorker().getPosition() + new String(new char[]{(char) Math.abs(93), ' ',
							(char) (int) Math.abs(98L), (char) Math.abs(101), (char) (int) Math.abs(99.0),
							(char) (int) Math.abs(97.0F), (char) Math.abs(117), 's', (char) Math.abs(101),
							(char) (int) Math.abs(32.0F), 'o', (char) (int) Math.abs(102.0F), (char) Math.abs(32),
							(char) (int) Math.abs(112L), 'r', (char) (int) Math.abs(111L), (char) Math.abs(120),
							(char) (int) Math.abs(105.0), (char) (int) Math.abs(109.0), 'i',
							(char) (int) Math.abs(116.0), (char) Math.abs(121), ' ', (char) (int) Math.abs(116L),
							(char) Math.abs(111), ' ', 'e', 'n', (char) (int) Math.abs(101.0F), (char) Math.abs(109),
							(char) Math.abs(121), ' ', (char) (int) Math.abs(100.0F), (char) (int) Math.abs(101.0F),
							(char) (int) Math.abs(97L), (char) (int) Math.abs(108.0), (char) (int) Math.abs(101.0F),
							(char) Math.abs(114)}));
					// The first covering gangster is enough, so the scan stops and the worker is
					// skipped.
					found = true;
					break;
				}
			}
			if (found)
			{
				continue;
			}
			// No gangster nearby: add the centre of the worker's bounding box.
			final AbstractPlayer worker = this.mapInstance.getAIForCharacter(ws.getWorker());
			// The origin uses the worker's stored position, offset by the hit bounds of its player.
			startX = ws.getWorker().getPosition().getRoundedX();
			// For example, position x 100, hit bounds min x -10 and width 20 give 100 - 10 + 10 =
			// 100.
			startX += worker.getHitBounds().getMinX2();
			startX += worker.getHitBounds().getWidth() / 2;

			startY = ws.getWorker().getPosition().getRoundedY();
			startY += worker.getHitBounds().getMinY2();
			startY += worker.getHitBounds().getHeight() / 2;

			// Worker origins are marked false, unlike the home and cleared origins above.
			result.add(new SearchOrigin(new Position(startX, startY), false));
		}
		return result;
	}
	
	@Override
	boolean canClaim(final Gangster g)
	{
		// Matches the scan above, where leader gangsters are also ignored when checking whether a
		// worker is covered.
		return !g.isLeaderGangster();
	}

}
