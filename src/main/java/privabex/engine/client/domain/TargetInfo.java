/*
 * Extends a highscore entry with counts of beefs, dealers, soldiers and recent incoming murders, a
 * distributor flag and expiry timestamps. The full constructor passes the shared profile fields to
 * HighscoreList.Highscore and keeps the four extra values itself. The murder count and both expiry
 * timestamps start at zero and are filled in through their setters.
 */
package privabex.engine.client.domain;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.entity.ProfileNameChange;
import privabex.engine.client.domain.entity.Property;
import privabex.engine.client.domain.entity.VehicleType;

public class TargetInfo extends HighscoreList.Highscore implements Serializable {
	private static final long serialVersionUID = 1L;
	private int beefs, dealers, soldiers, recentIncomingMurders;
	private boolean distributor;
	private long outOfCommissionExpiryTimestamp, recoveringExpiryTimestamp, timestampLastActivity;

	/**
	 * Leaves every field, including the inherited ones, at its default.
	 */
	public TargetInfo() {
	}

	public TargetInfo(final long profileId, final String name, final int respect, final List<VehicleType> cars,
			final Property home, final String countryCode, final String region, final int beefs,
			final boolean distributor, final int dealers, final int soldiers,
			final List<ProfileNameChange> nameChanges) {
		super(profileId, name, respect, cars, home, countryCode, region, nameChanges);
		this.beefs = beefs;
		this.distributor = distributor;
		this.dealers = dealers;
		this.soldiers = soldiers;
	}

	public int getBeefs() {
		return beefs;
	}

	public int getDealers() {
		return dealers;
	}

	public long getOutOfCommissionExpiryTimestamp() {
		return outOfCommissionExpiryTimestamp;
	}

	public int getRecentIncomingMurders() {
		return recentIncomingMurders;
	}

	public long getRecoveringExpiryTimestamp() {
		return recoveringExpiryTimestamp;
	}

	public int getSoldiers() {
		return soldiers;
	}

	/**
	 * True while the target is out of commission.
	 */
	public boolean isMarked() {
		// Compares against the current wall-clock time in milliseconds, so 0 or any past value
		// reads false. An expiry set to now plus 60000 reads true for the next minute.
		return outOfCommissionExpiryTimestamp > System.currentTimeMillis();
	}

	public boolean isDistributor() {
		return distributor;
	}

	public void setOutOfCommissionExpiryTimestamp(final long outOfCommissionExpiryTimestamp) {
		this.outOfCommissionExpiryTimestamp = outOfCommissionExpiryTimestamp;
	}

	public void setRecentIncomingMurders(final int recentIncomingMurders) {
		this.recentIncomingMurders = recentIncomingMurders;
	}

	public void setRecoveringExpiryTimestamp(final long recoveringExpiryTimestamp) {
		this.recoveringExpiryTimestamp = recoveringExpiryTimestamp;
	}

	@Override
	public String toString() {
		// Joins fixed fragments with getProfileId() and getName() only; the counts, flags and
		// timestamps are left out.
		return new String(new char[]{(char) (int) Math.abs(73L), (char) Math.abs(100), (char) (int) Math.abs(32L),
				(char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0)}) + getProfileId()
				+ new String(new char[]{(char) (int) Math.abs(44.0F), ' ', 'n', 'a', (char) (int) Math.abs(109.0),
				(char) (int) Math.abs(101.0), ' ', '=', (char) (int) Math.abs(32.0)}) + getName();
	}
}
