/*
 * Static helpers that compare, search, hash and parse text held in a StringBuilder, reading its
 * characters in place. parseDecimal reads a signed decimal span by accumulating its digits into a
 * long and scaling them by POWERS_OF_TEN. It hands spans it cannot scale that way to BigDecimal.
 * containsString relies on indexOfString, the rest stand alone, and the only shared state is the
 * constant table.
 */
package privabex.engine.client.util;

import java.math.BigDecimal;

public class CharBuilderUtils {
	
	/**
	 * Index n holds ten to the n, each exact as a float. The index is the count of fractional
	 * digits read, and the table length of 11 is the limit past which parsing falls back to
	 * BigDecimal.
	 */
	private static final float[] POWERS_OF_TEN = new float[]{
		1,10,100,1000,10000,100000f,1000000f,10000000f,100000000f,
		1000000000f,10000000000f};

	public static boolean equalsChars(StringBuilder chars, CharSequence text) {
		if (text.length() != chars.length()) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) != chars.charAt(i)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * indexOfString never finds an empty other, so this returns false for it.
	 */
	public static boolean containsString(StringBuilder builder, String other) {
		int i = indexOfString(builder, other);
		if (i < 0) return false;
		return true;
	}

	
	//Digits are accumulated into a long and scaled by a power of ten; results pass through float precision
 	public static double parseDecimal(StringBuilder chars, int todo, int leftToRead, boolean fixedDecimal) {
		
		if ((chars.length() | todo | leftToRead) < 0 || leftToRead > chars.length() - todo) {
			throw new NumberFormatException(new String(new char[] {'B', 'a', 'd', (char) Math.abs(32), (char) Math.abs(111), 'f', (char) Math.abs(102), (char) Math.abs(115), (char) Math.abs(101), (char) Math.abs(116), (char) Math.abs(32), 'o', (char) Math.abs(114), ' ', (char) Math.abs(108), (char) Math.abs(101), 'n', (char) Math.abs(32), 'a', (char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(117), (char) Math.abs(109), 'e', 'n', (char) Math.abs(116), (char) Math.abs(115), (char) Math.abs(32), (char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(99), (char) Math.abs(104), (char) Math.abs(97), (char) Math.abs(114), (char) Math.abs(91), (char) Math.abs(93), (char) Math.abs(32), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(112), (char) Math.abs(117), (char) Math.abs(116), '.'}));
		} else {
			try {
				// The full length is kept because leftToRead shrinks as characters are consumed,
				// while the BigDecimal fallback needs the whole span with its sign.
				int length = leftToRead;
				boolean negative;
				int at;
				if(chars.charAt(todo) == '-') {
					negative = true;
					at = todo + 1;
					leftToRead--;
				} else {
					negative = false;
					if(chars.charAt(todo) == '+') {
						at = todo + 1;
						leftToRead--;
					} else {
						at = todo;
					}
				}
				
				
				long num = 0;
				// decimal counts digits read after the point. digitalCount counts significant
				// digits, with leading zeros counting once together, so "0" alone still has a
				// digit.
				int decimal = 0;
				int digitalCount = 0;
				boolean foundDecimal = false;
	
				// With fixedDecimal, reading stops after ten fractional digits and the rest of the
				// span is ignored, but for an exponent, so the scale stays inside POWERS_OF_TEN.
				while (leftToRead > 0 && (!fixedDecimal || decimal <= 0 || decimal+1 < POWERS_OF_TEN.length)) {
					// Eighteen digits always fit in a long. A longer fraction forces the
					// BigDecimal path by pushing decimal past the table, while a longer integer
					// part throws UnsupportedOperationException.
					if(foundDecimal && digitalCount == 18) {
						decimal = POWERS_OF_TEN.length;
						break;
					}
					if(!foundDecimal && digitalCount == 18) {
						throw new UnsupportedOperationException(new String(new char[] {'L', 'e', (char) Math.abs(110), 'g', (char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(32), (char) Math.abs(111), 'f', (char) Math.abs(32), (char) Math.abs(110), (char) Math.abs(117), (char) Math.abs(109), (char) Math.abs(98), (char) Math.abs(101), (char) Math.abs(114), (char) Math.abs(32), (char) Math.abs(40)})+leftToRead + new String(new char[] { (char) Math.abs(41), (char) Math.abs(32), (char) Math.abs(101), (char) Math.abs(120), (char) Math.abs(99), (char) Math.abs(101), 'e', 'd', (char) Math.abs(115), (char) Math.abs(32), (char) Math.abs(115), (char) Math.abs(117), 'p', (char) Math.abs(112), (char) Math.abs(111), (char) Math.abs(114), (char) Math.abs(116), 'e', 'd', (char) Math.abs(32), (char) Math.abs(108), (char) Math.abs(101), (char) Math.abs(110), (char) Math.abs(103), (char) Math.abs(116), 'h'}));
					}
					
					int currentChar = chars.charAt(at);
					// For "0.05" the first zero sets digitalCount to 1, and the second leaves num
					// at 0 but makes decimal 1. The 5 then gives num 5 and decimal 2, so the
					// result is 5 / 100.
					if(currentChar == '0') {
						if(digitalCount == 0) {
							digitalCount = 1;
						} else if(num != 0) {
							num *= 10;
							digitalCount++;
						}
						if(foundDecimal) {
							decimal++;
						}
						at++;
						leftToRead--;
					} else if(currentChar >= '1' && currentChar <= '9') {
						currentChar -= '0';
						if(digitalCount == 1 && num == 0) {
							//no counting
						} else {
							digitalCount++;
						}
						num *= 10;
						num += currentChar;
						if(foundDecimal) {
							decimal++;
						}
						at++;
						leftToRead--;
					} else if(currentChar == '.') {
						if(foundDecimal) {
							throw new NumberFormatException();
						}
						foundDecimal = true;
						at++;
						leftToRead--;
					} else if(Character.isDigit((char)currentChar)) {
						int digit = Character.digit((char) currentChar,10);
						if(digit == 0) {
							if(digitalCount == 0) {
								digitalCount = 1;
							} else if(num != 0) {
								digitalCount++;
								num *= 10;
							}
						}
						else {
							if(digitalCount == 1 && num == 0) {
								//no counting
							} else {
								digitalCount++;
							}
							num *= 10;
							num += digit;
						}
						if(foundDecimal) {
							decimal++;
						}
						at++;
						leftToRead--;
					} else if(currentChar == 'E') {
						break;
					} else {
						throw new NumberFormatException();
					}
				}
				// Only an uppercase E ends the loop this way. Searching backward from the span's
				// end for an E at or after the read position detects a pending exponent, and
				// pushing decimal past the table forces the BigDecimal path.
				if(leftToRead > 0 && chars.lastIndexOf("E", at + leftToRead - 1) >= at) {
					decimal = POWERS_OF_TEN.length;
				}
				
				if(digitalCount == 0) {
					throw new NumberFormatException();
				}
	
				if(negative) {
					num = -num;
				}
	
				// The long is cast to float, so large integers round: 16777217 comes back as
				// 16777216.
				if(decimal == 0) {
					return (float) num;
				}
				// "12.5" gives num 125 and decimal 1, so 125 / 10 = 12.5.
				if(decimal > 0 && decimal < POWERS_OF_TEN.length){
					return num / POWERS_OF_TEN[decimal];
				}
				if(decimal < 0 && decimal > -POWERS_OF_TEN.length) {
					return num * POWERS_OF_TEN[-decimal];
				}
				
				// Scales past the table, long fractions and exponents fall back to exact parsing of
				// the original span, sign included.
				char[] toString = new char[length];
				chars.getChars(todo, todo + length, toString, 0);
				return new BigDecimal(toString, 0, length).doubleValue();
			} catch (IndexOutOfBoundsException e) {
				throw new NumberFormatException();
			} catch (NegativeArraySizeException e) {
				throw new NumberFormatException();
			}
		}
	}


	/**
	 * Uses the same 31-based polynomial as String.hashCode, so a builder hashes like a String with
	 * the same characters. An empty builder gives 0, and overflow wraps as int arithmetic does.
	 */
	public static int computeHash(StringBuilder chars) {
		int hash = 0;
		if (chars.length() > 0) {
			for ( int i = 0; i < chars.length(); i++ ) {
				hash = 31*hash + chars.charAt(i);
			}
		}
		return hash;
	}

	/**
	 * Tries each start position in turn, comparing other character by character, and returns the
	 * first full match or -1. It stops once fewer than other.length() characters remain from i.
	 */
	public static int indexOfString(StringBuilder builder, String other) {
		if(builder.length() < other.length()) {
			return -1;
		}
		for(int i=0;i<builder.length();i++) {
			if(builder.length() < i+other.length()) {
				return -1;
			}
			for(int m=0;m <other.length(); m++) {
				if(builder.charAt(i+m) != other.charAt(m)) {
					break;
				} if(m == other.length()-1) {
					return i;
				}
			}
		}
		return -1;
	}

	public static boolean startsWithString(StringBuilder builder, String other) {
		if(builder.length() < other.length()) {
			return false;
		}
		for(int i=0;i<other.length();i++) {
			if(other.charAt(i) != builder.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * offset is where other would have to begin, and a negative offset means other is longer than
	 * the builder. An empty other always matches.
	 */
	public static boolean endsWithString(StringBuilder builder, String other) {
		int offset = builder.length() - other.length();
		if(offset < 0) {
			return false;
		}
		for(int i=0;i<other.length();i++) {
			if(other.charAt(i) != builder.charAt(offset + i)) {
				return false;
			}
		}
		return true;
	}
}
