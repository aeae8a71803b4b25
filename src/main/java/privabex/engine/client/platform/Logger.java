/*
 * Logging contract: category-tagged messages, an enabled check, and formatting of text and start
 * times.
 */
package privabex.engine.client.platform;

public interface Logger 
{	
	void log( Category category, String message );

	boolean isEnabled();
	
	String format( Category category, String text );
	
	enum Category { AUDIT, DEBUG, INFO, WARNING, ERROR }
	
	String formatTime( final long start );
}
