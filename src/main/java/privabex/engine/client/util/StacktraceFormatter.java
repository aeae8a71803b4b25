/*
 * Renders stack trace items as text, one newline-terminated line each: the item's own string when
 * set, otherwise its element after an indented "at" prefix via the overridable formatElement.
 */
package privabex.engine.client.util;

import java.util.List;

import privabex.engine.client.domain.message.StacktraceItem;

public class StacktraceFormatter {
	public String format(List<StacktraceItem> items) {
		String result = new String(new char[0]);
		for(StacktraceItem item : items) {
			result += item.string != null ? item.string :
				"    at " + (formatElement(item.stacktraceElement));
			result += "\n";
		}
		return result;
	}
	
	protected String formatElement(StackTraceElement stackTraceElement) {
		return stackTraceElement.toString();
	}
}
