package privabex.engine.client.util;

import java.util.List;

import privabex.engine.client.MapScreen;

/**
 * Static cache in front of the engine's cookie storage; once read or set, a value is served from
 * the map.
 */
public class CookiesUtil {
	
	private static java.util.Map<EngineCookie,String> cache = new java.util.HashMap<EngineCookie, String>();
	
	/**
	 * A cached call to retrieve the cookie value from the backing cookie storage.
	 * @param cookie The EngineCookie
	 * @return The cookie value
	 */
	public static String getCookie(EngineCookie cookie){
		String result;
		if (cache.containsKey(cookie)) result = cache.get(cookie);
		else result = MapScreen.getGameEngine().getCookie(cookie);
		// Null results are cached too, so an absent cookie is asked of the engine only once until
		// it is set.
		cache.put(cookie,result);
		return result;
	}
	
	/**
	 * A cached retrieval of a cookie which contains a commaSeparated list of cookie value(s).
	 * @param cookie The EngineCookie key
	 * @return A List of items. May be empty, not null.
	 */
	public static List<String> getCookieList(EngineCookie cookie){
		List<String> results = new java.util.ArrayList<String>();
		String cookieVal = getCookie(cookie);
		if (!TextUtils.isBlank(cookieVal)){
			// String.split drops trailing empty items, so "a,b," reads back as ["a","b"].
			results.addAll(java.util.Arrays.asList(cookieVal.split(SEPARATOR)) );
		}
		return results;
	}
	
	
	/**
	 * Removes the cookie from cache, and clears it from the backing cookie storage.
	 * @param cookie The EngineCookie
	 */
	public static void clearCookie(EngineCookie cookie){
		cache.remove(cookie);
		MapScreen.getGameEngine().deleteCookie(cookie);
	}
	
	
	/**
	 * Sets the cookie value into cache, and delegates setting to the engine for the platform-specific cookie storage mechanism.
	 * @param cookie The EngineCookie
	 * @param value The cookie value
	 */
	public static void setCookie(EngineCookie cookie, String value){
		Log.debug("Received cookie '"+cookie.name()+"'");
		cache.put(cookie, value);
		MapScreen.getGameEngine().setCookie(cookie, value);
	}
	
	
	/**
	 * Stores a commaSeparatedValuesList of cookie values. 
	 * If provided list is null or empty, clears the cookie.
	 */
	public static void setCookieList(EngineCookie cookie, List<String> list){
		if (list!=null && !list.isEmpty()){
			String cval = new String();
			// Items must not contain SEPARATOR or they split apart on read; ["a","b"] is stored as
			// "a,b".
			for (String s : list) cval += (cval.length()>0?SEPARATOR+s:s);
			setCookie(cookie, cval);
		} else {
			// An empty list is not stored as an empty string; the cookie is removed instead.
			clearCookie(cookie);
		}
	}
	
	
	private static final String SEPARATOR = ",";
	
	/**
	 * Keys for values kept in the engine's cookie storage, read and written through this class.
	 */
	public static enum EngineCookie {
		
		COOKIE_TUTORIALCOMPLETE,
		COOKIE_HINT_BUYPRODUCTFROMDEALER,
		COOKIE_HINT_SELL,
		COOKIE_HINT_KILLFORMONEY,
		COOKIE_HINT_DRUGPANEL,
		COOKIE_HINT_RECRUITING,
		COOKIE_HINT_RESPECT,
		COOKIE_HINT_DEPLOY,
		COOKIE_HINT_EQUIP,
		COOKIE_HINT_COLLECT,
		COOKIE_HINT_BEEF,
		COOKIE_HINT_DISTRIBUTOR,
		
		COOKIE_INSTRUCTIONS_DONTSHOW,
		
		COOKIE_SETTINGS_SOUNDFX_DISABLED,
		COOKIE_SETTINGS_SOUNDMUSIC_DISABLED,
		COOKIE_SETTINGS_LANGUAGEFILTER_ENABLED,
		COOKIE_SETTINGS_AUTOSAVE_DISABLED,
		
		COOKIE_HASHIGHSCORE,
		
		COOKIE_USERID,
		COOKIE_USERNAME,
		COOKIE_PASSWORD,
		
		COOKIE_INVITES_DIALOG_COMPLETE,
		COOKIE_BUY_ONLINE_ALWAYS,
		COOKIE_FACEBOOK_LIKED_COMMUNITYPAGE,
        COOKIE_FACEBOOK_DISCUSSION_LASTREAD_TIMESTAMP,
        COOKIE_MESSAGES_SUPPRESSED,
        
        COOKIE_ANALYTICS_CLIENTID,
        
        COOKIE_CLIENT_STATE_UNREGISTERED,
        
        COOKIE_AUTODEALERS

	};
}
