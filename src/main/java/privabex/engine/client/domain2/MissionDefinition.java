/*
 * Defines a fixed set of mission kinds as constants of an abstract class. Each constant is an
 * anonymous subclass that supplies its own completion test over the mission counters. A definition
 * holds a label, a mission type, standard and premium amounts, a threshold, a resource path,
 * repeat and cancel flags, and a duration in milliseconds. forType scans the ALL array to turn a
 * mission type into its definition, so a type must be listed there to be found, and the first
 * match wins. Whether a mission is timed comes from its type's hostile flag, not from the stored
 * duration.
 */
package privabex.engine.client.domain2;

import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;

public abstract class MissionDefinition {
	
	/**
	 * Arguments follow the constructor order: label, type, standard amount 0, premium amount 0,
	 * threshold 5, a resource path joined from two strings, repeatable, cancellable, and a
	 * duration of 180.
	 */
	public static final MissionDefinition JACKING = new MissionDefinition(new String(new char[]{'J', (char) Math.abs(97), (char) (int) Math.abs(99.0),
			'k', (char) (int) Math.abs(105.0), (char) (int) Math.abs(110L), (char) (int) Math.abs(103.0F)}),
			MissionType.JACKING,
			0,
			0,
			5,
			new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) Math.abs(102), (char) Math.abs(120), '/',
			(char) (int) Math.abs(100.0F), (char) (int) Math.abs(105.0F), (char) Math.abs(97),
			(char) (int) Math.abs(108.0), (char) (int) Math.abs(111L), 'g', (char) (int) Math.abs(47.0F),
			(char) (int) Math.abs(105L), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0F),
			(char) (int) Math.abs(109L), (char) (int) Math.abs(115L), '/'})
			+ new String(new char[]{(char) (int) Math.abs(109.0), (char) Math.abs(105), (char) (int) Math.abs(115.0F),
			(char) (int) Math.abs(115.0), 'i', 'o', 'n', (char) (int) Math.abs(115.0), (char) Math.abs(47),
			(char) (int) Math.abs(106.0), (char) Math.abs(97), 'c', 'k', (char) (int) Math.abs(105L),
			(char) (int) Math.abs(110.0F), 'g', (char) (int) Math.abs(95L), 's', 'm', 'a', (char) Math.abs(108),
			(char) (int) Math.abs(108.0), (char) (int) Math.abs(46.0F), (char) (int) Math.abs(112.0F), 'n',
			(char) Math.abs(103)}),
			true,
			true,
			180) {
		
		// Completes once any cash has been jacked; a zero or negative amount does not count.
		@Override
		public boolean isSatisfiedBy(MissionInfo.MissionCounters counters) {
			return counters.getJackedCash() > 0;
		}
		
	};
	
	/**
	 * Murder is the only constant with non-zero amounts: 10000 standard and 1000 premium, with a
	 * threshold of 25.
	 */
	public static final MissionDefinition MURDER = new MissionDefinition(new String(new char[]{(char) (int) Math.abs(77L), (char) Math.abs(117), 'r',
			(char) (int) Math.abs(100L), (char) (int) Math.abs(101L), (char) (int) Math.abs(114.0F)}),
			MissionType.MURDER,
			10000,
			1000,
			25,
			new String(new char[]{(char) (int) Math.abs(47.0), 'g', (char) Math.abs(102), (char) Math.abs(120),
			(char) (int) Math.abs(47.0), (char) Math.abs(100), 'i', 'a', (char) (int) Math.abs(108L),
			(char) Math.abs(111), (char) (int) Math.abs(103L), (char) (int) Math.abs(47.0), (char) Math.abs(105),
			(char) Math.abs(116), 'e', (char) (int) Math.abs(109L), 's', (char) (int) Math.abs(47.0)})
			+ new String(new char[]{(char) (int) Math.abs(109.0F), 'i', (char) (int) Math.abs(115L), 's',
			(char) (int) Math.abs(105.0F), (char) (int) Math.abs(111L), 'n', (char) (int) Math.abs(115L), '/',
			(char) (int) Math.abs(109L), (char) (int) Math.abs(117.0), (char) (int) Math.abs(114.0),
			(char) (int) Math.abs(100.0), (char) (int) Math.abs(101L), (char) Math.abs(114), '_', 's', 'm',
			(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0), 'l', (char) (int) Math.abs(46.0F), 'p',
			(char) Math.abs(110), (char) (int) Math.abs(103.0)}),
			true,
			true,
			180) {
		
		// Completes as soon as the counters record a murder target, whatever else they hold.
		@Override
		public boolean isSatisfiedBy(MissionInfo.MissionCounters counters) {
			return counters.murderTarget != null;
		}
		
	};
	
	/**
	 * Neither repeatable nor cancellable, with zero amounts and a zero threshold. It is also the
	 * only constant that overrides getAltResourcePath.
	 */
	public static final MissionDefinition DEAL = new MissionDefinition(new String(new char[]{(char) (int) Math.abs(68L), 'e',
			(char) (int) Math.abs(97.0F), (char) (int) Math.abs(108.0)}),
			MissionType.DEAL,
			0,
			0,
			0,
			new String(new char[]{'/', (char) (int) Math.abs(103.0), (char) (int) Math.abs(102.0),
			(char) (int) Math.abs(120L), (char) (int) Math.abs(47L), (char) (int) Math.abs(100L), 'i',
			(char) (int) Math.abs(97.0), (char) Math.abs(108), 'o', 'g', '/', (char) Math.abs(105),
			(char) (int) Math.abs(116L), (char) (int) Math.abs(101L), (char) Math.abs(109),
			(char) (int) Math.abs(115.0), (char) (int) Math.abs(47.0F)})
			+ new String(new char[]{(char) (int) Math.abs(109L), (char) (int) Math.abs(105L), 's', 's',
			(char) (int) Math.abs(105.0), (char) (int) Math.abs(111.0F), (char) (int) Math.abs(110L),
			(char) (int) Math.abs(115.0F), (char) (int) Math.abs(47L), (char) Math.abs(100), 'e', (char) Math.abs(97),
			(char) (int) Math.abs(108.0F), (char) (int) Math.abs(105.0), 'n', (char) (int) Math.abs(103.0),
			(char) (int) Math.abs(95.0F), (char) (int) Math.abs(115.0), 'm', (char) (int) Math.abs(97.0F), 'l',
			(char) (int) Math.abs(108L), (char) (int) Math.abs(46.0), 'p', 'n', 'g'}),
			false,
			false,
			300) {

		// Uses != 0 rather than > 0, so a negative jacked-product count also completes the
		// mission.
		@Override
		public boolean isSatisfiedBy(MissionInfo.MissionCounters counters) {
			return counters.getJackedProduct() != 0;
		}

		// Supplies a second resource path for this mission only. The base method returns null for
		// every other constant, so callers must handle null.
		@Override
		public String getAltResourcePath() {
			return new String(new char[]{'/', 'g', (char) (int) Math.abs(102L), 'x', (char) (int) Math.abs(47.0F),
					(char) (int) Math.abs(100.0), (char) Math.abs(105), (char) Math.abs(97),
					(char) (int) Math.abs(108.0F), (char) (int) Math.abs(111.0F), 'g', (char) (int) Math.abs(47L),
					(char) (int) Math.abs(105L), 't', 'e', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(115.0),
					'/', (char) (int) Math.abs(105.0F), (char) (int) Math.abs(116.0F), (char) (int) Math.abs(101.0),
					(char) Math.abs(109), (char) (int) Math.abs(95.0), (char) (int) Math.abs(115L),
					(char) (int) Math.abs(109L), (char) (int) Math.abs(97L), (char) (int) Math.abs(108L),
					(char) (int) Math.abs(108.0F), '_', (char) Math.abs(100), (char) (int) Math.abs(114.0F),
					(char) (int) Math.abs(117L), (char) (int) Math.abs(103.0), (char) (int) Math.abs(115.0F), '.', 'p',
					'n', (char) (int) Math.abs(103.0)});
		}
		
	};
	
	/**
	 * Has the same flags and zero amounts as DEAL, but a far longer duration of 5999000.
	 */
	public static final MissionDefinition ASSIST = new MissionDefinition(new String(new char[]{(char) Math.abs(65), 's', 's', (char) Math.abs(105), 's',
			(char) (int) Math.abs(116.0)}),
			MissionType.ASSIST,
			0,
			0,
			0,
			new String(new char[]{(char) (int) Math.abs(47L), 'g', 'f', (char) (int) Math.abs(120.0F),
			(char) (int) Math.abs(47L), (char) (int) Math.abs(100.0F), 'i', 'a', 'l', (char) (int) Math.abs(111.0),
			(char) (int) Math.abs(103.0), '/', (char) Math.abs(105), 't', 'e', (char) (int) Math.abs(109.0F),
			(char) Math.abs(115), (char) (int) Math.abs(47L)}) + new String(new char[]{(char) Math.abs(109),
			(char) Math.abs(105), 's', (char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111.0), 'n', 's', '/',
			(char) Math.abs(97), 's', (char) (int) Math.abs(115L), (char) (int) Math.abs(105.0), 's',
			(char) Math.abs(116), '_', 's', 'm', (char) (int) Math.abs(97.0), (char) (int) Math.abs(108L),
			(char) (int) Math.abs(108.0F), '.', (char) (int) Math.abs(112.0), (char) Math.abs(110), 'g'}),
			false,
			false,
			5999000) {

		// All three conditions must hold: the mission was not aborted, no workers were defeated,
		// and either jacked cash or earned respect is positive. For example, cash 0 with respect 3
		// passes, but an aborted run fails whatever it earned.
		@Override
		public boolean isSatisfiedBy(MissionInfo.MissionCounters counters) {
			return !counters.aborted &&
					counters.workersDefeated == 0 &&
					(counters.getJackedCash() > 0 || counters.getRespectEarned() > 0);
		}
		
		
	};
	
	/**
	 * Must stay below the four constants. Static fields initialize in textual order, so an ALL
	 * declared earlier would hold nulls, and forType would throw a NullPointerException on the
	 * first element.
	 */
	public static final MissionDefinition[] ALL = new MissionDefinition[] {
		JACKING, MURDER, DEAL, ASSIST
	};

	private String label;
	private MissionType missionType;
	private int standardAmount;
	private int premiumAmount;
	private int threshold;
	private String resourcePath;
	private boolean repeatable;
	private boolean cancellable;
	private int durationMs;

	/**
	 * Private, so only code inside this class, such as the anonymous constants above, can create
	 * definitions.
	 */
	private MissionDefinition(String label, MissionType missionType, int standardAmount,
			int premiumAmount, int threshold, String resourcePath, boolean repeatable,
			boolean cancellable, int durationMs) {
		this.label = label;
		this.missionType = missionType;
		this.standardAmount = standardAmount;
		this.premiumAmount = premiumAmount;
		this.threshold = threshold;
		this.resourcePath = resourcePath;
		this.repeatable = repeatable;
		this.cancellable = cancellable;
		this.durationMs = durationMs;
	}

	/**
	 * Returns the first definition in ALL whose type equals the argument. An unlisted type,
	 * including null, falls through the loop and throws a RuntimeException whose message includes
	 * the type.
	 */
	public static MissionDefinition forType(MissionType missionType) {
		for (MissionDefinition md : MissionDefinition.ALL) {
			if (md.getMissionType().equals(missionType)) {
				return md;
			}
		}
		throw new RuntimeException(new String(new char[]{(char) Math.abs(85), (char) (int) Math.abs(110.0), 'r', 'e',
				(char) (int) Math.abs(99L), (char) Math.abs(111), 'g', (char) Math.abs(110),
				(char) (int) Math.abs(105L), 'z', 'e', (char) (int) Math.abs(100.0F), (char) Math.abs(32),
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(105L), (char) Math.abs(115),
				(char) (int) Math.abs(115.0), 'i', (char) (int) Math.abs(111.0), (char) Math.abs(110),
				(char) (int) Math.abs(32.0F), (char) Math.abs(116), (char) (int) Math.abs(121.0F), (char) Math.abs(112),
				'e', (char) Math.abs(32), (char) (int) Math.abs(91L)}) + missionType
				+ new String(new char[]{(char) (int) Math.abs(93.0)}));
	}

	public String getLabel() {
		return label;
	}
	
	public int getDurationMs() {
		return durationMs;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public String getAltResourcePath() {
		return null;
	}
	
	/**
	 * Returns the premium amount when the flag is true and the standard amount otherwise; for
	 * MURDER that is 1000 and 10000.
	 */
	public int getAmount(boolean premium) {
		return premium ? this.premiumAmount : this.standardAmount;
	}

	public int getThreshold() {
		return threshold;
	}

	public MissionType getMissionType() {
		return missionType;
	}

	/**
	 * Depends only on the type's hostile flag; durationMs plays no part here.
	 */
	public boolean isTimed() {
		return missionType.isHostile();
	}
	
	/**
	 * Each constant decides from the counters whether its mission is complete.
	 */
	public abstract boolean isSatisfiedBy(MissionInfo.MissionCounters counters);

	public boolean isRepeatable() {
		return repeatable;
	}

	public boolean isCancellable() {
		return cancellable;
	}

	/**
	 * Joins the label, type, standard amount, threshold and resource path into one string.
	 */
	public String toString() {
		return new String(new char[]{(char) Math.abs(110), (char) (int) Math.abs(97L), (char) (int) Math.abs(109.0F),
				(char) (int) Math.abs(101.0F), '='}) + label + new String(new char[]{(char) (int) Math.abs(44L),
				(char) Math.abs(32), (char) (int) Math.abs(116L), (char) (int) Math.abs(121.0F), (char) Math.abs(112),
				'e', (char) (int) Math.abs(61.0)}) + missionType + new String(new char[]{(char) (int) Math.abs(44.0F),
				(char) (int) Math.abs(32L), (char) Math.abs(112), 'r', (char) (int) Math.abs(105.0F), 'c', 'e',
				(char) (int) Math.abs(61.0F)}) + standardAmount + new String(new char[]{(char) (int) Math.abs(44.0), ' ',
				(char) Math.abs(114), (char) (int) Math.abs(101.0), (char) (int) Math.abs(115L), (char) Math.abs(112),
				(char) (int) Math.abs(101L), (char) Math.abs(99), 't', ' ', (char) (int) Math.abs(98.0),
				(char) Math.abs(111), (char) (int) Math.abs(110.0F), (char) (int) Math.abs(117.0F), 's', '='}) + threshold
				+ new String(new char[]{(char) Math.abs(44), (char) (int) Math.abs(32.0), (char) (int) Math.abs(105.0F),
				(char) (int) Math.abs(99.0), 'o', (char) (int) Math.abs(110L), (char) (int) Math.abs(61L)}) + resourcePath;
	}

}
