/*
 * Builds a territory from polygon outlines that arrive with an enemy gang's info. Each outline is
 * turned into a clipper path, and the combined bounds of those paths become the integer bounding
 * rectangle. The territory offers no search origins and lets no gangster claim it. It only carries
 * the outlines, paths, bounds and enemy gang.
 */
package privabex.engine.client.domain2;

import java.util.List;

import privabex.engine.client.domain.geometry.Rectangle;
import privabex.engine.client.domain.geometry.Shape;
import privabex.engine.client.domain.message.websocket.CometMessagePlayer;
import privabex.engine.client.player.Gangster;
import privabex.engine.client.util.PolygonOps;
import privabex.engine.client.util.clipper.LongRect;
import privabex.engine.client.util.clipper.Paths;

public class PolygonTerritory extends Territory
{
	private CometMessagePlayer.RemoteEnemyGangInfo enemyGang;
	
	public PolygonTerritory(final List<List<Shape.Point>> outlines, final CometMessagePlayer.RemoteEnemyGangInfo myEnemyGang)
	{
		// No map instance is given to the base constructor; everything here comes from the
		// outlines.
		super(null);
		
		this.outlines = outlines;
		this.enemyGang = myEnemyGang;
		this.paths = new Paths();
		for (final List<Shape.Point> outline : outlines)
		{
			this.paths.add(PolygonOps.toPath(outline.toArray(new Shape.Point[outline.size()])));
		}
		final LongRect bounds2 = this.paths.getBounds();
		final long minX2 = bounds2.left;
		final long minY2 = bounds2.top;
		// The long bounds are narrowed to int, with width right minus left and height bottom minus
		// top; for example, left 10 and right 50 give x 10 and width 40.
		bounds = new Rectangle((int) minX2, (int) minY2, (int) (bounds2.right - minX2), (int) (bounds2.bottom - minY2));
	}

	@Override
	List<SearchOrigin> getOrigins()
	{
		return null;
	}

	@Override
	boolean canClaim(final Gangster g)
	{
		return false;
	}

	public CometMessagePlayer.RemoteEnemyGangInfo getEnemyGang() {
		return enemyGang;
	}
}
