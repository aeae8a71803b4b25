/*
 * Builds a local gangster from a remote enemy. It copies the enemy's speeds and route and takes
 * over each of the enemy's engagements as an active, engaged chase. It then places itself in the
 * group named by the enemy's group field. Gangsters that carry the same group id share one
 * PlayerGroup, which is found by scanning the map's AIs. Health counts only during an assist
 * mission.
 */
package privabex.engine.client.player;

import java.util.ArrayList;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.entity.MissionType;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.multiplayer.MultiplayerManager;
import privabex.engine.client.util.TextUtils;

/**
 * Multiplayer-controlled {@link Gangster}.
 */
public class RemoteGangster extends Gangster {
	public RemoteGangster(RemoteEnemy e, MapInstanceAbstract map) {
		super((privabex.engine.client.domain.entity.Enemy)e.getCharacter(), null, map);
		this.setWalkSpeed(e.getMoveSpeed());
		this.setRunSpeed(e.getBaseSpeed());
		this.setRoute(e.getRoute());
		ArrayList<Engagement> companionsClone;
		// The engagements are copied under the enemy's companionsLock, and the loop then runs over
		// that copy without holding the lock.
		synchronized (e.companionsLock) {
			companionsClone = new ArrayList<Engagement>(e.getCompanions());
		}
		for (Engagement eng : companionsClone) {
			Enemy.Chase chase = this.addPendingTarget(eng.getPlayer());
			// addPendingTarget can return null; the disengage and join steps still run for that
			// player.
			if (chase != null) {
				chase.active = true;
				chase.engaged = true;
			}
			eng.getPlayer().disengage(e);
			eng.getPlayer().joinTransaction(this);
		}
		// A blank group leaves the state unset. Otherwise the group text is parsed as a double,
		// which throws NumberFormatException for non-numeric text, and the first remote gangster
		// whose group id matches supplies the shared group.
		if (!TextUtils.isBlank(((privabex.engine.client.domain.entity.Enemy)e.getCharacter()).getGroup())) {
			for (AI ai : MapScreen.getInstance().getMap().getAis()) {
				if (ai instanceof RemoteGangster) {
					RemoteGangster rg = (RemoteGangster)ai;
					if (rg.getState() != null) {
						if (rg.getState().getId() == Double.valueOf(((privabex.engine.client.domain.entity.Enemy)e.getCharacter()).getGroup())) {
							this.setState(rg.getState());
							break;
						}
					}
				}
			}
			// When no gangster matches, a new group takes the parsed id, so it carries the value
			// that later lookups compare against.
			if (this.getState() == null) {
				PlayerGroup state = new PlayerGroup();
				state.setId(Double.valueOf(((privabex.engine.client.domain.entity.Enemy)e.getCharacter()).getGroup()));
				this.setState(state);
			}
		}
	}

	@Override
	public int getRemainingHealth() {
		// Health only counts during an assist mission.
		if (MultiplayerManager.getInstance().getCurrentSession() != null && MultiplayerManager.getInstance().getCurrentSession().getMissionType().equals(MissionType.ASSIST)) {
			return super.getRemainingHealth();
		}
		return 0;
	}

	@Override
	public String toString() {
		return new String(new char[] {'S', 't', 'a', 'n', 'd', '-', 'i', 'n', ' ', 'f', 'o', 'r', ' ', 'r', 'e', 'm', 'o', 't', 'e', ' ', 'e', 'n', 'e', 'm', 'y', ',', ' ', 's', 'u', 'p', 'e', 'r', ' ', '=', ' ', '['}) + super.toString() + new String(new char[] {']'});
	}
}
