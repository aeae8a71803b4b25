/*
 * Unchecked exception thrown for an image path that cannot be resolved, so callers need not
 * declare it.
 */
package privabex.engine.client.platform;

public class ImageNotFoundException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;
	/**
	 * The path that failed, kept alongside the message.
	 */
	private String imagePath;

	public ImageNotFoundException( String imagePath ) 
	{
		// The message places imagePath between two fixed pieces of text built from character
		// arrays; a null path appears as the text null through string concatenation.
		super( new String( new char[] { (char) Math.abs( 73 ), 'm', (char) Math.abs( 97 ), (char) Math.abs( 103 ),
				(char) (int) Math.abs( 101.0F ), (char) (int) Math.abs( 32L ), '\'' } ) + imagePath
				+ new String( new char[] { (char) (int) Math.abs( 39.0F ), ' ', (char) Math.abs( 110 ), (char) Math.abs( 111 ),
				't', (char) (int) Math.abs( 32L ), (char) (int) Math.abs( 102.0F ), (char) (int) Math.abs( 111.0F ),
				(char) (int) Math.abs( 117.0 ), (char) (int) Math.abs( 110L ), (char) Math.abs( 100 ),
				(char) (int) Math.abs( 32.0 ), (char) Math.abs( 98 ), (char) (int) Math.abs( 121L ), ' ', 'r',
				(char) (int) Math.abs( 101.0F ), (char) Math.abs( 115 ), 'o', 'u', 'r', (char) (int) Math.abs( 99.0F ), 'e',
				(char) (int) Math.abs( 32.0 ), (char) (int) Math.abs( 109.0F ), 'a', (char) (int) Math.abs( 110L ), 'a',
				(char) (int) Math.abs( 103.0F ), (char) Math.abs( 101 ), 'r' } ) );
		this.imagePath = imagePath;
	}

}
