/*
 * Static logging calls pass through one singleton instance. It drops a message equal to the
 * previous one if it arrives within the dedupe window, formats it with the engine logger and
 * appends it to a history capped at 250 entries. Only then does it send the text to the platform
 * logger, skipping DEBUG output when logging is disabled. The history list serves as its own lock,
 * which forEachHistory shares.
 */
package privabex.engine.client.util;

import java.util.LinkedList;

import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.Logger;
import privabex.engine.client.platform.Logger.Category;

/**
 * Logging client that keeps a history of recent messages.
 */
public class Log {
	public static void debug(String message){
		log(Logger.Category.DEBUG, message, -1);
	}
	public static void error(String message){
		log(Logger.Category.ERROR, message, -1);
	}
	public static void info(String message){
		log(Logger.Category.INFO, message, -1);
	}
	
	public static boolean isDebugEnabled(){
		return MapScreen.getGameEngine().getLogger().isEnabled();
					
	}
	
	
	private static Log INSTANCE = new Log();
	/**
	 * A timeout below 500 ms, such as the -1 the shorthand methods pass, still gives a 500 ms
	 * dedupe window because of Math.max.
	 */
	public static void log(Category level, String threadSafeMessage, long dedupeAgainstRecentTimeoutMS){
		INSTANCE.logInternal(level,threadSafeMessage, dedupeAgainstRecentTimeoutMS);
	}
	
	private Log(){}
	
	private long lastTime;
	private String lastMessage;
	private void logInternal(Category level, String message, long dedupeAgainstRecentTimeoutMS){
		// skip a message repeated within the dedupe timeout
		if (System.currentTimeMillis()-lastTime<Math.max(500,dedupeAgainstRecentTimeoutMS) && message.equals(lastMessage)){
			return;
		}
		// The dedupe state is updated even for a DEBUG message that is later not printed.
		lastMessage = message;
		lastTime = System.currentTimeMillis();
		String combined = MapScreen.getGameEngine().getLogger().format(level, message);
		synchronized(history){
			// Once more than 250 entries are held, the oldest are removed from the front.
			history.add(combined);
			while (history.size()>250) history.remove(0);
		}
		// DEBUG entries are already in the history at this point, so they stay visible to
		// forEachHistory when debugging is off.
		if (level.equals(Category.DEBUG) && !isDebugEnabled()) return;
		MapScreen.getGameEngine().getLogger().log(level, combined);
	}
	
	private LinkedList<String> history = new LinkedList<String>();
	/**
	 * Calls mapper for each entry from oldest to newest while holding the history lock, so
	 * concurrent logging waits until it finishes.
	 */
	public static void forEachHistory(CallbackParam<String> mapper) {
		synchronized (INSTANCE.history) {
			for (String i : INSTANCE.history) mapper.perform(i);
		}
	}
	
	public static void warn(String message){
		log(Logger.Category.WARNING, message, -1);
	}
	
}
