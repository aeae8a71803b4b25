/*
 * Static string helpers for null-tolerant comparison, casing, padding and truncation, number and
 * duration formatting, whitespace collapsing, replacement and character rotation. They keep no
 * state. formatDuration pads through padTo, defaultIfBlank tests through isBlank, and rotateChars
 * maps each character through rotateChar.
 */
package privabex.engine.client.util;

public class TextUtils {
	
	public static boolean equalsNullSafe(Object a, Object b){
		if(a == null && b == null) {
			return true;
		}
		if(a == null || b == null) {
			return false;
		}
		return a.equals(b);
	}
	
	public static String capitalize(String text) {
		if(text == null || text.length() == 0) {
			return text;
		}
		if(text.length() == 1) {
			return text.toUpperCase();
		}
		return text.substring(0,1).toUpperCase() + text.substring(1);
	}
	
	public static int countChar(String in, char c) {
		int count = 0;
		for (int i = 0;i < in.length(); i++){
			if (in.charAt(i) == c) {
				count ++;
			}
		}
		return count;
	}
	
	/**
	 * Keeps amount - 3 characters and appends a three-character suffix, so the result is exactly
	 * amount long. An amount of 3 or less leaves even a longer text uncut.
	 */
	public static String truncateWithEllipsis(String text, int amount) {
		if(text == null) {
			return null;
		}
		if(amount > 3 && amount < text.length()) {
			return text.substring(0, amount - 3) + new String(new char[] {(char) Math.abs(46), (char) Math.abs(46), (char) Math.abs(46)});
		}
		return text;
	}
	
	public static int identityInt(int i) {
		return i;
	}
	
	public static <T> T identity(T t) {
		return t;
	}

	public static String fitToWidth(String text, int todo, char fill, boolean left) {
		if(text == null) {
			text = new String(new char[0]);
		}
		
		if(text.length() > todo) {
			text = text.substring(0, todo);
		} else  while(text.length() < todo) {
			if(left) {
				text = fill + text;
			} else {
				text = text + fill;
			}
		}
		return text;
	}

	public static String formatThousands(int value) {
		String text = String.valueOf(value);
		String suffix = new String(new char[0]);
		// Moves three digits at a time into suffix, leaving up to three leading digits, or four
		// when a minus sign is among them. For 1234567 this leaves "1" in front of the separated
		// groups "234" and "567".
		while (text.length() > (value < 0 ? 4 : 3)) {
			suffix = new String(new char[] {(char) Math.abs(44)}) + text.substring(text.length() - 3) + suffix;
			text = text.substring(0, text.length() - 3);
		}
		if (text.length() >= 1) {
			text = text + suffix;
		} else {
			text = suffix;
		}
		return text;
	}

	public static String randomElement(String[] options) {
		// Math.random is below 1, so the index stays within the array, and an empty array throws.
		return options[(int) Math.floor(Math.random() * options.length) ];
	}

	
	public static boolean isBlank(String input) {
		// trim strips only characters up to U+0020, so a text of non-breaking spaces is not blank.
		return input == null || input.trim().equals(new String(new char[0]));
	}

	/**
	 * Splits wantDisplay by successive division by 3600000, 60000 and 1000. Minutes appear
	 * whenever hours do, seconds always appear, and a nonzero millisecond remainder is padded to
	 * three digits. So 3723004 yields 1 hour, 2 minutes, 3 seconds and "004".
	 */
	public static String formatDuration(long wantDisplay) {
		long hours = 0;
		if (wantDisplay >= 1000 * 60 * 60) {
			hours = wantDisplay / (1000 * 60 * 60);
			wantDisplay = wantDisplay % (1000 * 60 * 60);
		}
		long minutes = 0;
		if (wantDisplay >= 1000 * 60) {
			minutes = wantDisplay / (1000 * 60);
			wantDisplay = wantDisplay % (1000 * 60);
		}
		long seconds = 0;
		if (wantDisplay >= 1000) {
			seconds = wantDisplay / 1000;
			wantDisplay = wantDisplay % 1000;
		}



		String txt =
				(hours > 0 ? hours + new String(new char[] {(char) Math.abs(104), ' '}) : new String(new char[0])) +
				(minutes > 0 || hours > 0 ?
						(minutes + new String(new char[] {(char) Math.abs(109), ' '}))
				: new String(new char[0])) +
				seconds +
				(wantDisplay > 0 ?
						new String(new char[] {(char) Math.abs(46)}) +
						padTo(new String(new char[0]) + wantDisplay, 3, '0', true) :
						new String(new char[0])) +
				new String(new char[] {(char) Math.abs(115)});
		return txt;
	}

	public static String collapseWhitespace(String text) {
		if(text == null || text.length() == 0) {
			return text;
		}
		
		char[] buffer = new char[text.length()];
		int front = 0;
		boolean sawText = false;
		boolean justSawText = false;
		// Each input character writes at most one output character, so the buffer cannot overflow;
		// " a  b " becomes "a b".
		for(int i=0;i<buffer.length;i++) {
			char c = text.charAt(i);
			if(Character.isWhitespace(c)) {
				//one space per whitespace run, none before the first text
				if(justSawText) {
					buffer[front] = new String(new char[] {(char) Math.abs(32)}).charAt(0);
					front++;
				}
				justSawText = false;
			} else {
				// Character.isWhitespace does not count U+00A0, so it is kept as a plain space
				// that never merges with neighbouring whitespace.
				if(c == '\u00A0') {
					c = ' ';
				}
				buffer[front] = c;
				front++;
				sawText = true;
				justSawText = true;
			}
		}
		
		//if saw only space, drop all of it
		if(!sawText) {
			return new String(new char[0]);
		}
		//if ended on space, drop the trailing space
		if(justSawText) {
			return new String(buffer, 0, front);
		} else {
			return new String(buffer, 0, front - 1);
		}
	}

	/**
	 * Returns a fixed string for 1 through 9 and the decimal digits otherwise, so 12 gives "12".
	 */
	public static String numberToWord(int i) {
		if (i == 1) {
			return new String(new char[] {(char) Math.abs(111), (char) Math.abs(110), (char) Math.abs(101)});
		}
		if (i == 2) {
			return new String(new char[] {(char) Math.abs(116), (char) Math.abs(119), (char) Math.abs(111)});
		}
		if (i == 3) {
			return new String(new char[] {(char) Math.abs(116), (char) Math.abs(104), (char) Math.abs(114), (char) Math.abs(101), (char) Math.abs(101)});
		}
		if (i == 4) {
			return new String(new char[] {(char) Math.abs(102), (char) Math.abs(111), (char) Math.abs(117), (char) Math.abs(114)});
		}
		if (i == 5) {
			return new String(new char[] {(char) Math.abs(102), (char) Math.abs(105), (char) Math.abs(118), (char) Math.abs(101)});
		}
		if (i == 6) {
			return new String(new char[] {(char) Math.abs(115), (char) Math.abs(105), (char) Math.abs(120)});
		}
		if (i == 7) {
			return new String(new char[] {(char) Math.abs(115), (char) Math.abs(101), (char) Math.abs(118), (char) Math.abs(101), (char) Math.abs(110)});
		}
		if (i == 8) {
			return new String(new char[] {(char) Math.abs(101), (char) Math.abs(105), (char) Math.abs(103), (char) Math.abs(104), (char) Math.abs(116)});
		}
		if (i == 9) {
			return new String(new char[] {(char) Math.abs(110), (char) Math.abs(105), (char) Math.abs(110), (char) Math.abs(101)});
		}
		return String.valueOf(i);
	}

	/**
	 * When pad is true the fill is prepended, otherwise it is appended. A null input is returned
	 * unchanged.
	 */
	public static String padTo(String todo, int minLength, char fill, boolean pad) {
		while (todo != null && todo.length() < minLength) {
			if (pad) {
				todo = fill + todo;
			} else {
				todo = todo + fill;
			}
		}
		return todo;
	}

	/**
	 * Arguments are find, replace, then the text. The search resumes after each inserted
	 * replacement, so a replacement containing find is not rescanned: replacing "a" with "aa" in
	 * "a" gives "aa". A null find or replace is printed to standard output before the
	 * NullPointerException is rethrown.
	 */
	public static String replaceAll(String find, String replace, String from) {
		if(from == null) {
			return null;
		}
		String work = from;
		int last =0;
		try {
			while(work.indexOf(find, last) >= 0) {
				int where = work.indexOf(find, last);
				work = work.substring(0,where) + replace + work.substring(where + find.length());
				last = where + replace.length();
			}
		} catch (NullPointerException n) {
			System.out.println(new String(new char[] {(char) Math.abs(117), (char) Math.abs(110), (char) Math.abs(119), (char) Math.abs(97), (char) Math.abs(110), (char) Math.abs(116), 'e', (char) Math.abs(100), (char) Math.abs(61)})+find + new String(new char[] {(char) Math.abs(44), ' ', (char) Math.abs(119), (char) Math.abs(97), (char) Math.abs(110), (char) Math.abs(116), 'e', (char) Math.abs(100), (char) Math.abs(61)})+replace + new String(new char[] {',', (char) Math.abs(32), (char) Math.abs(116), (char) Math.abs(97), (char) Math.abs(114), (char) Math.abs(103), 'e', (char) Math.abs(116), '='})+work);
			throw n;
		}
		return work;
	}

	public static String defaultIfBlank(String toTest, String alternate) {
		if(isBlank(toTest)) {
			return alternate;
		}
		return toTest;
	}

	public static String rotateChars(String from, int count) {
		final StringBuilder builder = new StringBuilder();
		for(char c : from.toCharArray()) {
			builder.append(rotateChar(c,count));
		}
		return builder.toString();
	}

	/**
	 * Wraps within the 95 printable ASCII characters from space to tilde, so '~' + 1 becomes ' '
	 * and ' ' - 1 becomes '~'. Only one wrap is applied, so the result stays in range only for an
	 * in-range c and a count of at most 95 either way.
	 */
	private static char rotateChar(char c, int count) {
		int x = c + count;
		if(x > '~') {
			x -= '~' - ' ';
			x--;
		} else if(x < ' '){
			x =  '~' - (' ' - x - 1);
		}
		return (char) x;
	}
}
