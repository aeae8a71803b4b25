/*
 * State id and payload, turned into a string and back. Encoding joins the enum name and payload
 * with a fixed separator, rotates the characters by codStaticDimension mod 100 through
 * TextUtils.rotateChars, then applies the caller's Mapper; decoding applies the mapper first,
 * rotates back by the same amount and splits at the first separator.
 */
package privabex.engine.client.domain.entity;

import privabex.engine.client.util.Mapper;
import privabex.engine.client.util.TextUtils;

public class ClientState {
	
	public enum StateID {
		DMY, MTP, LSC, RTD, ASM
	}

	public static String encodeState(StateID state, String payload, int codStaticDimension, Mapper<String, String> fireMode) {
		// Only the last two digits matter: 1234 and 34 rotate alike, and a negative value keeps
		// its sign under Java's %.
		int rotate = codStaticDimension % 100;
		
		return fireMode.perform(TextUtils.rotateChars(state + new String(new char[] { (char) Math.abs(95f) }) + payload, rotate));
	}
	
	public static ClientState decodeState(final String encoded, int codStaticDimension, Mapper<String, String> fireMode) {
		int rotate = codStaticDimension % 100;
		
		// Reverses encodeState step by step, so the mapper given here must undo the one used when
		// encoding.
		String decoded = TextUtils.rotateChars(fireMode.perform(encoded), -rotate);
		
		// Splits at the first separator, so the payload may itself contain separators. If none is
		// present, indexOf returns -1 and substring throws; an unknown name makes StateID.valueOf
		// throw IllegalArgumentException.
		String stateString = decoded.substring(0, decoded.indexOf(new String(new char[] { (char) Math.abs(95d) })));
		String payload = decoded.substring(decoded.indexOf(new String(new char[] { (char) Math.abs(95d) }))+1);	
		
		return new ClientState(StateID.valueOf(stateString), payload);
	}

	private StateID stateId;
	private String payload;

	public ClientState(final StateID stateId, final String payload) {
		this.stateId = stateId;
		this.payload = payload;
	}

	public String getPayload() {
		return this.payload;
	}

	public StateID getStateId() {
		return this.stateId;
	}

}
