/*
 * Carries the data for one gang encounter in public fields that callers read and write directly.
 * The constructor stores the enemy, player, crew, crimes-by-time map, strength and respect as
 * given, without copying the list or the map.
 */
package privabex.engine.client.domain2;

import java.util.List;
import java.util.Map;

import privabex.engine.client.domain.Crime;
import privabex.engine.client.player.AbstractPlayer;
import privabex.engine.client.player.RemoteEnemy;
import privabex.engine.client.util.Callback;

public class GangEncounterData {
	
	public Callback marker;
	public RemoteEnemy enemy;
	public AbstractPlayer player;
	public List<AbstractPlayer> crew;
	public Map<Long, List<Crime>> crimesByTime;
	public int strength;
	public int respect;
	
	public GangEncounterData(String name, RemoteEnemy enemy, AbstractPlayer player, List<AbstractPlayer> crew, Map<Long, List<Crime>> crimesByTime, int strength, int respect) {
		this.enemy = enemy;
		this.player = player;
		this.crew = crew;
		this.crimesByTime = crimesByTime;
		this.strength = strength;
		this.respect = respect;
	}

}
