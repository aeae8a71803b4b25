/*
 * Encodes text in form-urlencoded style: characters marked in SAFE_CHARS pass through, with space
 * becoming '+'. Each run of other characters becomes its UTF-8 bytes as percent escapes with
 * uppercase hex. SAFE_CHARS is filled once in the static initializer and only read afterwards, and
 * encode simply forwards to encodeString.
 */
package privabex.engine.client.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class UrlEncoder {
	    /**
	     * Only indices up to 255 are set, and BitSet.get returns false past its set bits, so every
	     * other character is escaped.
	     */
	    static BitSet SAFE_CHARS = new BitSet( 256 );
	    static {
	        int i;
	        for( i = 'a'; i <= 'z'; i++ )
	        	SAFE_CHARS.set( i );
	        
	        for (i = 'A'; i <= 'Z'; i++)
	        	SAFE_CHARS.set( i );
	        
	        for (i = '0'; i <= '9'; i++) 
	        	SAFE_CHARS.set( i );
	        
	        	SAFE_CHARS.set(' ');
	        	SAFE_CHARS.set('-');
	        	SAFE_CHARS.set('_');
	        	SAFE_CHARS.set('.');
	        	SAFE_CHARS.set('*');
	            
	       
	    }
	
		/**
		 * @param s String to be translated.
		 * @return the translated String.
		 */
		public static String encode(String s) {
			return encodeString(s);
		}
		
		
		/**
	     * Translates a string into <code>x-www-form-urlencoded</code> format.
	     * This method uses UTF-8 (Unicode Transformation Format-8) encoding scheme to
	     * obtain the bytes for unsafe characters.
		 *
		 * @param   s   <code>String</code> to be translated.
	     * @return  the translated <code>String</code>.
		 */
	    public static String encodeString(String s) {
	        StringBuffer out = new StringBuffer(s.length());
	        List<Byte> buf = new ArrayList<Byte>();
	
	        boolean didSomething = false;
	        
	        int i = 0;
	        int c;
	        
	        while (true) {
	            if(i >=s.length()) break;
	            
	            c = (int)s.charAt(i);
	            
	            if(SAFE_CHARS.get(c)) {
	            
	            if (c == ' ') {
	                c = (int)'+';
	                didSomething = true;
	            }
	            out.append((char)c);
	            i++;
	            } else {
	                // Consumes the whole run of unsafe characters up to the next safe one or the
	                // end, so that run is converted to bytes in a single call.
	                int start = i;
	                do  {
	                		//keep a surrogate pair together
	                		if (c >= 0xD800 && c <= 0xDBFF) {
	                			if ( (i+1) < s.length()) {   
	                				int d = (int)s.charAt(i+1);
	                				if (d >= 0xDC00 && d <= 0xDFFF) {                                   
				                            i++;
	                				}
	                			}
	                		}
	                		i++;
	                		if (i >= s.length()) break;
	                		c = (int)s.charAt(i);
	                } while (!SAFE_CHARS.get(c));
	                for (byte b : s.substring(start, i).getBytes(StandardCharsets.UTF_8)) buf.add(b);
	                String decoded;
	                try {
	                    byte[] lachar = new byte[buf.size()];
	                    for(int g = 0;g< buf.size();g++) {
	                    	lachar[g] = buf.get(g);
	                    }
	                    decoded = new String(lachar, 
	                    		new String(new char[] {(char) Math.abs(85), (char) Math.abs(84), (char) Math.abs(70), (char) Math.abs(45), (char) Math.abs(56)}));
	                    		
	                } catch (UnsupportedEncodingException uee) {
	                    throw new RuntimeException(uee);
	                }
	                // getBytes uses UTF-8.
	                byte[] bytes = decoded.getBytes(StandardCharsets.UTF_8);
	
	                for (int j = 0; j < bytes.length; j++) {
		                    out.append('%');
		                    // Masking after the shift drops the sign extension of negative bytes.
		                    // Byte 0xC3 gives nibbles C and 3, and forDigit's lowercase letters
		                    // are shifted to uppercase, so it prints as %C3.
		                    char ch = Character.forDigit((bytes[j] >> 4) & 0xF, 16);
		                   // converting to use uppercase letter as part of the hex value if ch is a letter.
		                   if (Character.isLetter(ch)) {
		                       ch -= 'a'-'A';
		                   }
		                   out.append(ch);
		                   ch = Character.forDigit(bytes[j] & 0xF, 16);
		                   if (Character.isLetter(ch)) {
		                       ch -= 'a'-'A';
		                   }
		                   out.append(ch);
	                }
	                // Emptied so the next unsafe run starts with no leftover bytes.
	                buf.clear();
	                didSomething = true;
	            }
	        }
	        // When nothing changed, the input string itself is returned rather than the buffer's
	        // copy.
	        return didSomething ? out.toString() : s;
	    }

}
