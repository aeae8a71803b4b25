/*
 * Serializable record of why client state was judged irregular, either memory tampering or local
 * state corruption, together with free-text details.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;

public class IrregularClientState implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum IrregularReason { MEMORYTAMPERING, LOCALSTATECORRUPTION }

	private IrregularReason reason;
	private String details;

	public IrregularClientState(IrregularReason reason, String details) {
		this.reason = reason;
		this.details = details;
	}

	public String getDetails() { return details; }
	public IrregularReason getReason() { return reason; }
	
	/**
	 * Leaves both reason and details null.
	 */
	@Deprecated
	public IrregularClientState() { }

}
