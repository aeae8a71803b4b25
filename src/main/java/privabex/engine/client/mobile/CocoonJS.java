/*
 * Each static method forwards its call to the CocoonJS object of the platform from
 * PrivabexEngineCore, so nothing here holds state of its own.
 */
package privabex.engine.client.mobile;

import privabex.engine.client.PrivabexEngineCore;
import privabex.engine.client.integration.facebook.old.Story;

public class CocoonJS {
	public static void initialize() {
		PrivabexEngineCore.getPlatform().getCocoonJS().initialize();
	}
	
	public static interface CallbackString {
	}
	
	public static void postStory(Story story, CallbackString callback) {
		PrivabexEngineCore.getPlatform().getCocoonJS().postStory(story, callback);
	}
	
	public static void setDeveloperMode(boolean b) {
		PrivabexEngineCore.getPlatform().getCocoonJS().setDeveloperMode(b);
	}
}
