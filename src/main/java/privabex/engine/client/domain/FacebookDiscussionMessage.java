/*
 * Serializable message holding ids, author, text, creation time and a comment flag. Only the
 * creation time has a getter.
 */
package privabex.engine.client.domain;

import java.io.Serializable;

public class FacebookDiscussionMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private long createdTime;
	private String fromId;
	private String fromName;
	private String id;
	private String message;
	private String parentId;

	private boolean canComment;

	@Deprecated
	public FacebookDiscussionMessage() {
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Renders the bracketed time, the author name and the text. A non-null parentId appends "
	 * [reply]".
	 */
	public String toString() {
		return "[" + createdTime + "] " + fromName + ": " + message
				+ (parentId != null ? " [reply]" : "");
	}
}
