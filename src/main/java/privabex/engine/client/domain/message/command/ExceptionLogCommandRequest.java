/*
 * Request that reports a client exception as a list of StacktraceItem entries plus a free-form
 * client info string.
 */
package privabex.engine.client.domain.message.command;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.message.StacktraceItem;

public class ExceptionLogCommandRequest extends Request implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Neither constructor sets this; it stays null unless setWebworkerStrongName is called after
	 * construction.
	 */
	private String webworkerStrongName;
	private List<StacktraceItem> stacktraceItems;

	private String additionalClientInfo;

	public ExceptionLogCommandRequest() {
	}

	public ExceptionLogCommandRequest(List<StacktraceItem> stacktraceItems, String additionalClientInfo) {
		this.stacktraceItems = stacktraceItems;
		this.additionalClientInfo = additionalClientInfo;
	}

	public List<StacktraceItem> getStacktraceItems() {
		return stacktraceItems;
	}

	public void setWebworkerStrongName(String webworkerStrongName) {
		this.webworkerStrongName = webworkerStrongName;
	}

}
