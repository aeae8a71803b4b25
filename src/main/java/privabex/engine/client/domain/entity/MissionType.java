/*
 * Enumerates the mission kinds, each fixed with two boolean flags at construction: JACKING and
 * MURDER set both flags, DEAL and ASSIST set neither. Each constant overrides toString to build
 * its display text from a character array on every call, so callers that need the constant's
 * identifier should use name() rather than toString.
 */
package privabex.engine.client.domain.entity;

public enum MissionType {
	JACKING(true, true) {
		@Override
		public String toString() {
			char[] c = { (char) Math.abs(74), (char) Math.abs(97), (char) Math.abs(99), (char) Math.abs(107),
					(char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(103), };
			return new String(c);
		}
	},
	MURDER(true, true) {
		@Override
		public String toString() {
			char[] c = { (char) Math.abs(77), (char) Math.abs(117), (char) Math.abs(114), (char) Math.abs(100),
					(char) Math.abs(101), (char) Math.abs(114), };
			return new String(c);
		}
	},
	DEAL(false, false) {
		@Override
		public String toString() {
			char[] c = { (char) Math.abs(68), (char) Math.abs(101), (char) Math.abs(97), (char) Math.abs(108), };
			return new String(c);
		}
	},
	ASSIST(false, false) {
		@Override
		public String toString() {
			char[] c = { (char) Math.abs(65), (char) Math.abs(115), (char) Math.abs(115), (char) Math.abs(105),
					(char) Math.abs(115), (char) Math.abs(116), };
			return new String(c);
		}
	}
	, ;

	private boolean forceApplyImplemented;
	/**
	 * Returns true only for JACKING and MURDER, as set by the second constructor argument.
	 */
	public boolean isHostile() {
		return hostile;
	}

	private boolean hostile;

	/**
	 * Both flags are assigned once here and have no setters, so they cannot change after the
	 * constants are created.
	 */
	MissionType(boolean forceApplyImplemented, boolean hostile) {
		this.forceApplyImplemented = forceApplyImplemented;
		this.hostile = hostile;
	}
}
