/*
 * Request that either saves a pending arrest of a suspect profile, with its crimes and its cash
 * and product deal amounts, or cancels the pending arrest named by uid. The constructor used
 * decides which, and isCancel and toString both branch on the resulting cancel flag.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.Crime;

public class ArrestSavePendingRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifies the pending arrest in both modes; besides the flag it is the only field the
	 * cancel constructor sets.
	 */
	private String uid;
	private long profileIdSuspect;
	private List<Crime> crimes;
	private int dealCash;
	private int dealProduct;
	/**
	 * Stays false after the no-argument and five-argument constructors and becomes true after the
	 * two-argument one.
	 */
	private boolean cancel;

	public ArrestSavePendingRequest() {

	}

	/**
	 * The parameter named profileId is stored as profileIdSuspect, and cancel is left false, so
	 * this always builds a save request.
	 */
	public ArrestSavePendingRequest(String uid, long profileId, List<Crime> crimes, int dealCash, int dealProduct) {
		this.uid = uid;
		this.profileIdSuspect = profileId;
		this.crimes = crimes;
		this.dealCash = dealCash;
		this.dealProduct = dealProduct;
	}

	/*
	 * Always creates a cancel request, whatever the flag says.
	 */
	public ArrestSavePendingRequest(String uid, boolean cancel) {
		this.uid = uid;
		this.cancel = true;
	}

	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Builds a log text from fixed labels, each made from a char array of Math.abs results, joined
	 * with field values; with cancel set the output holds only uid between two labels, otherwise
	 * uid, profileIdSuspect, crimes, dealCash, dealProduct and cancel follow in that order, each
	 * after its own label.
	 */
	@Override
	public String toString() {
		StringBuilder builder;
		// The profile, crimes and deal fields are left out of this branch because the cancel
		// constructor never sets them.
		if (isCancel()) {
			builder = new StringBuilder();
			builder.append(new String(new char[] { 'U', (char) Math.abs(73), 'D', (char) (int) Math.abs(32.0), '=',
					(char) (int) Math.abs(32L) }));
			builder.append(uid);
			builder.append(new String(new char[] { (char) (int) Math.abs(44.0), (char) (int) Math.abs(32.0F),
					(char) (int) Math.abs(99.0), (char) (int) Math.abs(97.0F), (char) (int) Math.abs(110.0F),
					(char) Math.abs(99), 'e', (char) (int) Math.abs(108L), (char) Math.abs(108), (char) Math.abs(105),
					(char) Math.abs(110), (char) Math.abs(103) }));
		} else {
			builder = new StringBuilder();
			builder.append(new String(new char[] { (char) Math.abs(85), 'I', 'D', (char) (int) Math.abs(32.0), '=',
					(char) (int) Math.abs(32.0) }));
			builder.append(uid);
			builder.append(new String(new char[] { (char) (int) Math.abs(44.0F), ' ', 'p', 'r',
					(char) (int) Math.abs(111.0F), (char) (int) Math.abs(102.0), 'i', (char) (int) Math.abs(108.0), 'e',
					(char) (int) Math.abs(32.0F), (char) (int) Math.abs(105L), (char) (int) Math.abs(100L),
					(char) (int) Math.abs(32.0), (char) (int) Math.abs(61.0), ' ' }));
			builder.append(profileIdSuspect);
			builder.append(new String(new char[] { (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0F), 'c',
					(char) (int) Math.abs(114.0F), 'i', (char) (int) Math.abs(109.0F), (char) (int) Math.abs(101.0),
					(char) (int) Math.abs(115.0), (char) (int) Math.abs(32.0), (char) Math.abs(61),
					(char) (int) Math.abs(32.0F) }));
			// Goes through StringBuilder.append(Object), so a null list prints as "null" and any
			// other list prints through its own toString.
			builder.append(crimes);
			builder.append(new String(new char[] { (char) (int) Math.abs(44.0F), (char) (int) Math.abs(32.0),
					(char) (int) Math.abs(100.0F), (char) Math.abs(101), (char) (int) Math.abs(97.0F),
					(char) (int) Math.abs(108.0), (char) (int) Math.abs(32.0F), 'c', (char) (int) Math.abs(97L),
					(char) (int) Math.abs(115L), (char) (int) Math.abs(104.0), (char) (int) Math.abs(32L),
					(char) (int) Math.abs(61.0), (char) (int) Math.abs(32.0F) }));
			builder.append(dealCash);
			builder.append(new String(new char[] { (char) Math.abs(44), (char) Math.abs(32), (char) (int) Math.abs(100.0),
					(char) (int) Math.abs(101.0), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(32), 'p',
					(char) Math.abs(114), 'o', (char) (int) Math.abs(100.0), 'u', (char) (int) Math.abs(99L),
					(char) (int) Math.abs(116.0), (char) (int) Math.abs(32.0), (char) (int) Math.abs(61L),
					(char) Math.abs(32) }));
			builder.append(dealProduct);
			builder.append(new String(new char[] { ',', (char) Math.abs(32), (char) (int) Math.abs(99.0),
					(char) (int) Math.abs(97L), (char) (int) Math.abs(110L), (char) (int) Math.abs(99L),
					(char) Math.abs(101), (char) (int) Math.abs(108L), ' ', (char) (int) Math.abs(61L), ' ' }));
			builder.append(cancel);
		}
		return builder.toString();
	}

}
