/*
 * Keeps a snapshot of each string value produced by a registered callback and later compares it
 * with a fresh call to the same callback, to detect when the live value has drifted from the
 * snapshot. registerValue takes the snapshot and stores it bit-reversed, flagMismatch marks an
 * entry whose current value differs, and describeMismatches builds a summary of entries that
 * differ now or were flagged earlier. Only describeMismatches holds the lock returned by getLock;
 * registerValue and flagMismatch take no lock.
 */
package privabex.engine.client.util.memoryintegrity;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.util.ResultCallback;

public class ControlledValues {

	private Object flagMismatch = new Object();
	private Map<String, ControlValue> controlValues = new HashMap<String, ControlValue>();


	public ControlledValues() {
		super();
	}



	public void flagMismatch(String name) {
		boolean flag;
		ControlValue controlValue = controlValues.get(name);
		if (controlValue == null) return;
		// A new entry always gets its snapshot in registerValue, so fetchValue has data here;
		// unknown names are ignored above.
		flag = !controlValue.fetchValue().equals(controlValue.getter.perform());
		if (flag) {
			controlValue.flagged = true;
		}
	}

	public String describeMismatches() {
		ControlValue contolValue;
		String bootValue;
		String currentValue;

		String description = null;

		synchronized (flagMismatch) {

			for (Map.Entry<String, ControlValue> bootValueEntry : controlValues.entrySet()) {
				contolValue = bootValueEntry.getValue();
				bootValue = contolValue.fetchValue();
				currentValue = contolValue.getter.perform();
				if (!bootValue.equals(currentValue)) {
					// Example: entry "hp" with snapshot "100" and current "90" yields "hp:100/90",
					// and a second entry is appended after "_"; the order follows HashMap
					// iteration, and null is returned when nothing is reported.
					description = (description == null ? "" : description+"_") + bootValueEntry.getKey() + ":" + bootValue + "/" + currentValue;
				} else if (contolValue.flagged) {
					description = (description == null ? "" : description+"_") + bootValueEntry.getKey() + ":" + bootValue + "/flagged";
				}
			}
		}

		return description;
	}



	public Object getLock() {
		return flagMismatch;
	}



	public void registerValue(String name, ResultCallback<String> callback) {
		ControlValue controlValue = controlValues.get(name);
		if (controlValue == null) {
			controlValue = new ControlValue(callback);
			controlValues.put(name, controlValue);
		}
		// Once flagged, re-registering neither refreshes the snapshot nor replaces the callback,
		// so the mismatch stays reported.
		if (controlValue.flagged) {
			return;
		}
		controlValue.updateValue();
	}



	private static class ControlValue {

		private boolean flagged;
		// Characters are kept bit-reversed so the value is not stored in plain form
		private Integer[] value;
		private ResultCallback<String> getter;

		public ControlValue(ResultCallback<String> getter) {
			this.getter = getter;
		}

		private String fetchValue() {
			String value = "";
			for (int i = 0; i < this.value.length; i++) {
				// Integer.reverse is its own inverse, so reversing again restores the char code:
				// 'A' (65) is stored as 0x82000000 and comes back as 65.
				value += (char) Integer.reverse(this.value[i]);
			}
			return value;
		}

		private void updateValue() {
			String source = getter.perform();
			Integer[] chars = new Integer[source.length()];
			for (int i = 0; i < source.toCharArray().length; i++) {
				chars[i] = Integer.reverse(source.toCharArray()[i]);
			}
			this.value = chars;
		}

	}

}
