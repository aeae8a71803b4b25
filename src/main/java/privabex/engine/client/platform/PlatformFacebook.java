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

	/**
	 * Asks whether the user with the given token likes the game's page; result TRUE = liked,
	 * FALSE = not, null = unknown.
	 */
	void checkPageLiked(String token, privabex.engine.client.util.CallbackParam<Boolean> result);

	/** Shows the "like our page" prompt, then runs onDone. */
	void showLikePrompt(privabex.engine.client.util.Callback onDone);

	/** Shows the invite-friends dialog, then runs onDone. */
	void showInviteDialog(privabex.engine.client.util.Callback onDone);

}
