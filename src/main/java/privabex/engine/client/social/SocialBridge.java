/*
 * Static pass-throughs from game code to the engine's social integration object returned by
 * getFacebook.
 */
package privabex.engine.client.social;

import privabex.engine.client.MapScreen;
import privabex.engine.client.integration.facebook.share.FacebookPromptMessage;

public class SocialBridge {

	public interface SocialListener {
		
	};
	
	/**
	 * Hands the prompt message and listener to that object's login.
	 */
	public static void request(final FacebookPromptMessage msg, SocialListener listener) {
		MapScreen.getGameEngine().getFacebook().login(msg, listener);
	}
	
	/**
	 * Calls start on that object.
	 */
	public static void flush() {
		MapScreen.getGameEngine().getFacebook().start();
	}

	/**
	 * Forwards the flag to setLoggedIn.
	 */
	public static void setSyncEnabled(boolean enable) {
		MapScreen.getGameEngine().getFacebook().setLoggedIn(enable);		
	}
	
}
