/*
 * Wraps one stack trace line for transport, holding either a StackTraceElement or a plain string;
 * each non-default constructor fills only one of the two fields and leaves the other null.
 */
package privabex.engine.client.domain.message;

import java.io.Serializable;

public class StacktraceItem implements Serializable {

	private static final long serialVersionUID = 1L;

	public StackTraceElement stacktraceElement;

	public String string;

	@Deprecated
	public StacktraceItem() {
	}

	public StacktraceItem(StackTraceElement stackTraceElement) {
		this.stacktraceElement = stackTraceElement;
	}

	public StacktraceItem(String string) {
		this.string = string;
	}

}
