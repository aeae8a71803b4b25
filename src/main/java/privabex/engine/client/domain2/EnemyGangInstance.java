/*
 * Ties one enemy gang to a map instance and a gangster, and maps the gang's hostility percent onto
 * a five-step relationship status. The nested action enum holds a score change per action, with a
 * neutral-trend flag and a grace period. The status enum holds each status's label, text color and
 * minimap color. Gang members are looked up through the map instance, and the territory is built
 * once from that map and this instance. Equality and hashing both go by the wrapped gang alone, so
 * two instances for the same gang count as one in sets and maps.
 */
package privabex.engine.client.domain2;

import privabex.engine.client.domain.entity.EnemyGang;
import privabex.engine.client.config.GameConstants;
import privabex.engine.client.map.MapInstanceAbstract;
import privabex.engine.client.player.Gangster;

public class EnemyGangInstance {
	
	/**
	 * Each entry stores an effect value, whether it trends towards neutral, and a grace period in
	 * milliseconds. Offensive player actions carry positive values, while purchases, the sale and
	 * the three enemy-gang actions carry negative ones.
	 */
	public static enum EnemyGangRelationshipAction {

		//Baseline
		TIMED_HOSTILITY_DECREASE_PER_MINUTE(-0.1F, true, 0), //hostility will be reduced by .1 per minute
		TIMED_FRIENDLINESS_DECREASE_PER_MINUTE(0.1F, true, 0), //friendliness will be reduced by .1 per minute

		//Purchases
		BYPLAYER_BUY_PRODUCT_SINGLE(-(1.0F / (150.0F / GameConstants.PRODUCT_SINGLE_AMOUNT)), false, 0),
		BYPLAYER_BUY_PRODUCT_BATCH(-(1.0F / (150.0F / GameConstants.PRODUCT_BATCH_AMOUNT)), false, 0),
		
		// sells to enemy gang
		BYPLAYER_SELL_PRODUCT_BATCH(-6.0F, false, 0),

		//Offensive Actions - Hostility
		BYPLAYER_ATTACK_ENEMY_ROAMING(10.0F, false, 30000),
		BYPLAYER_KILL_ENEMY_ROAMING(15.0F, false, 30000),
		BYPLAYER_ATTACK_ENEMY_DEALER(10.0F, false, 30000),
		BYPLAYER_KILL_ENEMY_DEALER(25.0F, false, 30000),
		BYPLAYER_SETUPDEALERONENEMYTERRITORY(12.0F, false, 30000),

		//Defensive Actions - Friendliness
		BYENEMYGANG_ATTACK_PLAYER(-2.0F, true, 30000),
		BYENEMYGANG_JACK_PLAYER_SUCCESS(-2.0F, true, 30000),
		BYENEMYGANG_MURDER_SOLDIER(-5.0F, true, 30000);

		private float effectPercent;
		private boolean trendTowardsNeutral;
		private long gracePeriodMS;

		EnemyGangRelationshipAction(float effectPercent, boolean trendTowardsNeutral, long gracePeriodMS) {
			this.effectPercent = effectPercent;
			this.trendTowardsNeutral = trendTowardsNeutral;
			this.gracePeriodMS = gracePeriodMS;
		}

		public float getEffectPercent() {
			return effectPercent;
		}

		public long getGracePeriodMS() {
			return gracePeriodMS;
		}

		public boolean isTrendTowardsNeutral() {
			return trendTowardsNeutral;
		}

	}


	/**
	 * Each constant passes three strings in constructor order: the label, the text color and the
	 * minimap color.
	 */
	public static enum EnemyGangRelationshipStatus {
		ALLIED(new String(new char[]{(char) (int) Math.abs(65.0), (char) Math.abs(108), (char) Math.abs(108),
				(char) (int) Math.abs(105.0F), (char) Math.abs(101), (char) (int) Math.abs(100.0)}),
				new String(new char[]{(char) Math.abs(35), '5', (char) (int) Math.abs(99.0), 'e', (char) Math.abs(53),
				(char) (int) Math.abs(53.0F), 'c'}),
				new String(new char[]{'#', 'e', (char) (int) Math.abs(52.0), (char) (int) Math.abs(102.0F),
				(char) (int) Math.abs(102L), (char) (int) Math.abs(100L), (char) (int) Math.abs(101.0F)})),
		FRIENDLY(new String(new char[]{(char) (int) Math.abs(70L), (char) Math.abs(114), (char) (int) Math.abs(105.0),
				'e', (char) (int) Math.abs(110.0F), (char) (int) Math.abs(100L), 'l', 'y'}),
				new String(new char[]{'#', 'b', (char) (int) Math.abs(101L), (char) (int) Math.abs(101.0F),
				(char) (int) Math.abs(53.0F), '5', (char) Math.abs(99)}),
				new String(new char[]{(char) Math.abs(35), (char) Math.abs(100), (char) Math.abs(53), 'f',
				(char) (int) Math.abs(102L), (char) (int) Math.abs(57.0F), (char) (int) Math.abs(52.0F)})),
		NEUTRAL(new String(new char[]{(char) (int) Math.abs(78.0F), (char) (int) Math.abs(101.0),
				(char) (int) Math.abs(117L), (char) Math.abs(116), (char) (int) Math.abs(114.0F),
				(char) (int) Math.abs(97L), (char) (int) Math.abs(108.0F)}),
				new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(101L),
				(char) (int) Math.abs(53.0), 'e', (char) (int) Math.abs(53L), '5', 'c'}),
				new String(new char[]{(char) (int) Math.abs(35.0F), (char) (int) Math.abs(102L),
				(char) (int) Math.abs(102L), (char) (int) Math.abs(102.0F), (char) (int) Math.abs(48.0), '0',
				(char) Math.abs(48)})),
		HOSTILE(new String(new char[]{(char) (int) Math.abs(72.0F), 'o', (char) (int) Math.abs(115L), 't',
				(char) (int) Math.abs(105.0F), (char) (int) Math.abs(108L), 'e'}),
				new String(new char[]{'#', (char) (int) Math.abs(101.0), (char) (int) Math.abs(53.0F),
				(char) (int) Math.abs(57.0F), (char) (int) Math.abs(99.0), '5', 'c'}),
				new String(new char[]{(char) (int) Math.abs(35L), 'f', (char) Math.abs(102), (char) (int) Math.abs(57L),
				'6', (char) (int) Math.abs(48.0), '0'})),
		WAR(new String(new char[]{(char) (int) Math.abs(87.0), (char) (int) Math.abs(97.0F), (char) Math.abs(114)}),
				new String(new char[]{(char) Math.abs(35), 'e', (char) Math.abs(53), (char) (int) Math.abs(53.0), 'c',
				'5', 'c'}),
				new String(new char[]{'#', (char) (int) Math.abs(102L), (char) Math.abs(102),
				(char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0), (char) (int) Math.abs(48.0F),
				(char) (int) Math.abs(48.0F)}));

		private String label;
		private String textColor;
		private String minimapColor;

		private EnemyGangRelationshipStatus(String label, String textColor, String minimapColor) {
			this.label = label;
			this.textColor = textColor;
			this.minimapColor = minimapColor;
		}

		/**
		 * Enum equals is identity, so this is true only for the two least friendly statuses.
		 */
		public boolean isHostileOrWar() {
			return equals(HOSTILE) || equals(WAR);
		}

		public String getLabel() {
			return label;
		}

		public String getMinimapColor() {
			return minimapColor;
		}

		public String getTextColor() {
			return textColor;
		}

		/**
		 * Mirror of isHostileOrWar: true only for the two friendliest statuses.
		 */
		public boolean isFriendlyOrAllied() {
			return equals(FRIENDLY) || equals(ALLIED);
		}

	}
	
	/**
	 * Null until the first getTerritory call, which creates the territory and keeps it for every
	 * later call.
	 */
	private GangTerritory territory;
	private EnemyGang gang;
	private MapInstanceAbstract mapInstance;
	private Gangster gangster;
	
	public EnemyGangInstance(EnemyGang gang, MapInstanceAbstract mapInstance, Gangster gangster) {
		this.gang = gang;
		this.mapInstance = mapInstance;
		this.gangster = gangster;
	}
	
	// lower scores are friendlier
	public static EnemyGangRelationshipStatus statusForScore(float score) {
		// Bands are 20 wide with inclusive lower bounds. A score of 19.9 or any negative score
		// gives ALLIED, 20 gives FRIENDLY, 59.99 gives NEUTRAL, and 80 or anything higher gives
		// WAR. A NaN score fails every comparison and also ends at WAR.
		if (score < 20) {
			return EnemyGangRelationshipStatus.ALLIED;
		} else if (score < 40) {
			return EnemyGangRelationshipStatus.FRIENDLY;
		} else if (score < 60) {
			return EnemyGangRelationshipStatus.NEUTRAL;
		} else if (score < 80) {
			return EnemyGangRelationshipStatus.HOSTILE;
		} else {
			return EnemyGangRelationshipStatus.WAR;
		}
	}

	public Gangster getGangster() {
		return gangster;
	}

	public EnemyGang getGang() {
		return gang;
	}
	
	/**
	 * Delegates to the map instance, passing this instance as the gang to match, so the map
	 * instance decides which gangsters belong to the gang.
	 */
	public Gangster[] getGangsters(boolean dealersOnly) {
		return mapInstance.getGangstersOfGang(this, dealersOnly);
	}

	/**
	 * Runs the gang's current hostility percent through statusForScore on every call, so the
	 * status always follows the latest score and is never cached.
	 */
	public EnemyGangRelationshipStatus getRelationshipStatus() {
		return statusForScore(gang.getHostilityPercent());
	}
	
	@Override
	public boolean equals(Object obj) {
		// Matches on the wrapped gang only, so the map instance and gangster play no part. A null
		// argument fails the instanceof test and gives false.
		return obj instanceof EnemyGangInstance && gang.equals(((EnemyGangInstance) obj).gang);
	}
	
	public GangTerritory getTerritory() {
		if (territory == null) {
			territory = new GangTerritory(mapInstance, this);
		}
		return territory;
	}
	
	@Override
	public int hashCode() {
		// Hashes the gang, matching equals, so equal instances share a hash code.
		return gang.hashCode();
	}
	
	@Override
	public String toString() {
		return getGang().toString();
	}

}
