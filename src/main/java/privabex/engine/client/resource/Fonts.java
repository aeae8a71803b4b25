/*
 * Turns a bitmap font's characters into resource paths and loaded images. A Font carries a name
 * and a character set. charPath maps one character to a file path inside a folder tied to the font
 * name. loadGlyphs runs each character of a caller's string through charPath and fetches the
 * bitmap from the game engine's image manager, while getCharPaths lists the paths for the font's
 * own set. defaultFont is a prebuilt instance.
 */
package privabex.engine.client.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import privabex.engine.client.MapScreen;
import privabex.engine.client.platform.PlatformBitmap;

public class Fonts {
	public static class Font implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Leaves name and characters null, and charPath and getCharPaths both read them, so an
		 * instance made here needs its fields filled by other means, such as deserialization,
		 * before use.
		 */
		@Deprecated
		public Font() {
			super();
		}

		/**
		 * characters is the set getCharPaths walks; loadGlyphs never consults it.
		 */
		private Font(String name, String characters) {
			super();
			this.name=name;
			this.characters=characters;
		}
		private String name;
		private String characters;

		// Maps a character to the path of its glyph image within this font.
		private String charPath(char c) {
			String filename;

			// isLetterOrDigit also accepts non-ASCII letters and digits, so a character such as
			// 'é' gets a filename built from itself even if the font's set lacks it; only the
			// remaining characters reach the symbol branch.
			if (Character.isLetterOrDigit(c)) {
				// Uppercase letters are lowercased and given a fixed suffix, so 'A' and 'a' share
				// the base "a" yet get different filenames. Other letters and digits keep the
				// character as is; adding the empty string turns the char into a String, so '7'
				// becomes "7".
				String extension=Character.isUpperCase(c) ?
						Character.toLowerCase(c)+new String( new char []{ (char )Math.abs(45),(char )Math.abs (99F),(char )Math .abs(97L),(char )Math .abs(112F)}) : c+ new String( new char []{  });
				filename=extension+ new String( new char []{ '.',(char )Math .abs(112D),'n',(char )Math .abs(103F)});
			} else {
				// One shared prefix goes before every symbol's name, keeping those filenames apart
				// from the one-character letter and digit names.
				String sym= new String( new char []{ 's',(char )Math.abs(121),'m',(char )Math .abs(98F),(char )Math .abs( 111L),(char )Math .abs(108L),(char )Math .abs(45D)});
				// Only eight symbols are handled: '+', '-', apostrophe, ',', '.', '?', '!' and
				// space. Any other, such as '#', ends in the RuntimeException below, whose message
				// includes the offending character.
				if (c=='+')
					filename=sym+ new String( new char []{  'p',(char )Math .abs( 108F),(char )Math .abs(117D),(char )Math .abs(115L),(char )Math.abs(46),'p',(char )Math .abs(110D),(char )Math .abs( 103L)});
				else if (c=='-')
					filename=sym+ new String( new char []{  (char )Math .abs( 109F),(char )Math .abs(105F),(char )Math .abs(110D),(char )Math.abs(117),(char )Math .abs(115F),(char )Math.abs(46),(char )Math .abs(112D),(char )Math .abs(110D),(char )Math .abs( 103L)});
				else if (c=='\'')
					filename=sym+ new String( new char []{  (char )Math .abs( 97D),(char )Math .abs(112D),'o','s','t',(char )Math .abs( 114L),'o','p',(char )Math .abs( 104L),(char )Math .abs(101D),'.',(char )Math .abs(112F),(char )Math .abs(110F),'g'});
				else if (c==',')
					filename=sym+ new String( new char []{ (char )Math .abs( 99L),'o','m',(char )Math .abs(109D),(char )Math .abs(97L),'.',(char )Math.abs(112),(char )Math .abs(110D),(char )Math.abs(103)});
				else if (c=='.')
					filename=sym+ new String( new char []{  'p',(char )Math .abs( 101L),(char )Math .abs(114L),'i','o','d',(char )Math .abs(46D),(char )Math.abs(112),'n',(char )Math .abs( 103D)});
				else if (c=='?')
					filename=sym+ new String( new char []{  (char )Math .abs( 113L),'u',(char )Math.abs(101),(char )Math .abs(115D),(char )Math .abs( 116L),(char )Math .abs( 105L),'o',(char )Math .abs( 110L),(char )Math .abs( 46L),(char )Math .abs( 112L),(char )Math .abs( 110F),(char )Math .abs( 103F)});
				else if (c=='!')
					filename=sym+ new String( new char []{ (char )Math .abs( 101L),(char )Math.abs(120),'c',(char )Math .abs( 108F),'a',(char )Math.abs(109),(char )Math.abs(97),'t','i',(char )Math.abs(111),'n',(char )Math .abs( 46L),'p','n',(char )Math .abs( 103L)});
				else if (c==' ')
					filename=sym+ new String( new char []{ (char )Math.abs(115),(char )Math .abs( 112L),'a',(char )Math .abs( 99L),(char )Math .abs( 101D),(char )Math .abs( 46F),'p',(char )Math .abs( 110F),(char )Math .abs( 103D)});
				else
					throw new RuntimeException(new String( new char []{ 'C','h',(char )Math.abs(97),'r',(char )Math .abs( 97L),(char )Math.abs(99),(char )Math .abs( 116D),(char )Math.abs(101),'r',(char )Math.abs(32),(char )Math .abs( 39F)})+""+c+ new String( new char []{ (char )Math .abs( 39F),(char )Math .abs( 32F),(char )Math .abs( 105L),(char )Math .abs( 115L),(char )Math .abs( 32L),(char )Math .abs( 117F),'n','k',(char )Math.abs(110),'o','w',(char )Math .abs( 110D),' ',(char )Math .abs( 105F),(char )Math .abs( 110D),(char )Math .abs( 32D),(char )Math.abs(102),(char )Math .abs( 111F),(char )Math.abs(110),(char )Math .abs( 116F),' ',(char )Math.abs(116),(char )Math .abs( 97F),(char )Math .abs( 98D),'l',(char )Math .abs( 101D)}));
			}

			// The full path is a fixed root, then the font name, then a separator, then the
			// filename, so fonts with different names resolve the same character to different
			// folders.
			return  new String( new char []{ '/',(char )Math .abs( 102F),(char )Math .abs( 111D),(char )Math .abs( 110L),(char )Math .abs( 116D),'s',(char )Math.abs(47)})
			+name+ new String( new char []{ (char )Math.abs(47)})+filename;
		}

		/**
		 * Yields one bitmap per character of chars, in order and with repeats kept: "aa" gives two
		 * entries and "" gives an empty list. An unsupported symbol throws from charPath partway
		 * through the loop, so no partial list comes back.
		 */
		public  List<PlatformBitmap>  loadGlyphs(String chars) {
			List<PlatformBitmap> tmp=new ArrayList<PlatformBitmap>();
			char [] cars=chars.toCharArray();

			for (int i=0;i<cars.length;++i) {
				String charPath=charPath(cars[i]);
				// A fixed prefix is added here rather than in charPath, so the paths returned by
				// getCharPaths are not the exact keys passed to getReady.
				tmp.add(((MapScreen.getGameEngine())
						.getImageManager()).getReady(""+((char )Math.abs(47L))+""+(char )Math .abs( 103L)+""+(char )Math .abs( 102L)+""+(char )Math .abs( 120F)+""+charPath));
			}

			return tmp;
		}

		/**
		 * Returns one path per character of the font's set, in declared order; throws if
		 * characters is null or holds a symbol charPath does not handle.
		 */
		public List<String> getCharPaths() {
			List<String> lst=new ArrayList<String>();
			for (char c:characters.toCharArray())
				lst.add(charPath(c));
			return lst;
		}
	}

	/**
	 * Created once at class initialization; the field is final and Font has no setters, so this
	 * instance's name and character set stay fixed.
	 */
	public static final Font defaultFont=new Font(""+(char )Math.abs(103D)+""+(char )Math .abs( 104L)+""+(char )Math .abs( 97D)+""+(char )Math.abs(110)+""+(char )Math .abs( 103L)+""+(char )Math.abs(115)+""+(char )Math .abs( 116D)+""+(char )Math .abs( 97D),""+(char )Math .abs( 65L)+""+(char )Math .abs( 66D)+""+(char )Math .abs( 67D)+""+(char )Math .abs( 68D)+""+(char )Math .abs( 69L)+""+(char )Math .abs( 70L)+""+(char )Math .abs( 71D)+""+(char )Math .abs( 72D)+""+(char )Math .abs( 73D)+""+(char )Math .abs( 74F)+""+(char )Math .abs( 75D)+""+(char )Math .abs( 76D)+""+(char )Math.abs(77)+""+(char )Math .abs( 78D)+""+(char )Math .abs( 79F)+""+(char )Math .abs( 80D)+""+(char )Math .abs( 81D)+""+(char )Math .abs( 82D)+""+(char )Math .abs( 83D)+""+(char )Math.abs(84)+""+(char )Math .abs( 85D)+""+(char )Math .abs( 86L)+""+(char )Math .abs( 87D)+""+(char )Math .abs( 88D)+""+(char )Math .abs( 89D)+""+(char )Math .abs( 90D)+""+(char )Math.abs(97)+""+(char )Math.abs(98)+""+(char )Math .abs( 99F)+""+(char )Math .abs( 100D)+""+(char )Math.abs(101)+""+(char )Math .abs( 102L)+""+(char )Math .abs( 103L)+""+(char )Math .abs( 104D)+""+(char )Math.abs(105)+""+(char )Math.abs(106)+""+(char )Math .abs( 107F)+""+(char )Math .abs( 108D)+""+(char )Math .abs( 109F)+""+(char )Math .abs( 110D)+""+(char )Math.abs(111)+""+(char )Math .abs( 112D)+""+(char )Math .abs( 113D)+""+(char )Math.abs(114)+""+(char )Math .abs( 115D)+""+(char )Math .abs( 116D)+""+(char )Math.abs(117)+""+(char )Math .abs( 118L)+""+(char )Math .abs( 119D)+""+(char )Math .abs( 120F)+""+(char )Math .abs( 121F)+""+(char )Math .abs( 122L)+""+(char )Math .abs( 48D)+""+(char )Math .abs( 49L)+""+(char )Math .abs( 50D)+""+(char )Math .abs( 51F)+""+(char )Math.abs(52)+""+(char )Math .abs( 53L)+""+(char )Math.abs(54)+""+(char )Math .abs( 55D)+""+(char )Math .abs( 56D)+""+(char )Math .abs( 57L)+""+(char )Math .abs( 32F)+""+(char )Math.abs(43)+""+'-'+""+(char )Math .abs( 39F)+""+(char )Math.abs(44)+""+(char )Math .abs( 46D)+""+'?'+""+(char )Math .abs( 33L));

}
