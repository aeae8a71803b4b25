/*
 * Holds the state that FacebookLoginFlowAbstract asks for: a logged-in flag, property values from
 * a string map, and a list of errors. cleanup drains that list into the core loader's exception
 * handler whenever the engine runs this object as a cleanup callback.
 */
package privabex.engine.client.platform.ui.login.facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.platform.android.LibgdxPlatform;

public class FacebookLoginHandler extends FacebookLoginFlowAbstract implements LibgdxPlatform.CleanupCallback {

	private boolean loggedIn;
	private Map<String, String> params = new HashMap<String, String>();
	private List<Throwable> errors = new ArrayList<Throwable>();
	
	@Override
	public void cleanup() {
		if (errors.isEmpty() == false) {
			Iterator<Throwable> iterator = errors.iterator();
			// Each error is removed before it is handled, so an error whose handling throws is not
			// reported again on the next cleanup.
			while (iterator.hasNext()) {
				Throwable t = iterator.next();
				iterator.remove();
				PrivabexEngineCoreLoader.getInstance().handleException(t);
			}	
		}
		
	}
	
	@Override
	protected void onError() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void onLoggedIn() {
		this.loggedIn = true;
	}

	@Override
	protected void onFinished() { }

	@Override
	protected String getProperty(String property) {
		// Returns null for any property that is not in the map.
		return params.get(property);			
	}

	@Override
	protected boolean isLoggedIn() {
		return this.loggedIn;
	}
	
	
}
