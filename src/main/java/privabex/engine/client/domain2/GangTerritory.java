/*
 * Defines one enemy gang's territory for the Territory base class. The search starts from the
 * hit-box center of every gangster the gang has on the map, and any gangster outside that gang may
 * claim it.
 */
package privabex.engine.client.domain2;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.domain.map.Position;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Gangster;

public class GangTerritory extends Territory {
	
	private EnemyGangInstance gangInstance;

	public GangTerritory(MapInstanceAbstract mapInstance, EnemyGangInstance gangInstance) {
		super(mapInstance);
		this.gangInstance = gangInstance;
	}

	@Override
	List<SearchOrigin> getOrigins() {
		List<SearchOrigin> list = new ArrayList<>();
		// Passing false asks for all of the gang's gangsters, not only dealers. A gang with no
		// gangsters yields an empty origin list.
		for (Gangster gangster : gangInstance.getGangsters(false)) {
			// x = anchor + hit box offset + half the width. Integer division truncates, so anchor
			// 100, offset -10 and width 21 give 100.
			int centerX = gangster.getAnchorPosition().getRoundedX() + gangster.getHitBounds().getMinX2()
					+ (gangster.getHitBounds().getWidth() / 2);
			int centerY = gangster.getAnchorPosition().getRoundedY() + gangster.getHitBounds().getMinY2()
					+ (gangster.getHitBounds().getHeight() / 2);
			list.add(new SearchOrigin(new Position(centerX, centerY)));
		}
		return list;
	}

	@Override
	boolean canClaim(Gangster gangster) {
		// A gangster whose gang instance is null can also claim, because equals returns false for
		// null.
		return !gangInstance.equals(gangster.getEnemyGangInstance());
	}
	
	public EnemyGangInstance getGangInstance() {
		return gangInstance;
	}

}
