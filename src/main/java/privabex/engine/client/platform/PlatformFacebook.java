package privabex.engine.client.platform;

import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;
import privabex.engine.client.social.SocialBridge;

/**
 * Facebook integration a platform supplies; PlatformBridge.getFacebook returns it.
 */
public interface PlatformFacebook {

	void start();

	void login(final FacebookPromptMessage message,
			final SocialBridge.SocialListener listener);

	void setLoggedIn(boolean loggedIn);

}
