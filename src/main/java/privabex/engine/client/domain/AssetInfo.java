/*
 * Defines a closed set of three AssetInfo constants, each pairing a title string, an int index and
 * a path string that are fixed at class initialization and read back through three getters. The
 * constructor is private, so no other class can add instances and callers choose among OPTION_ONE,
 * OPTION_TWO and OPTION_THREE. Static members initialize in source order: OPTION_ONE first, then
 * the static block, then OPTION_TWO and OPTION_THREE. Every string is assembled at runtime from a
 * char array rather than written as a literal.
 */
package privabex.engine.client.domain;

public class AssetInfo {
	/**
	 * Each char here is (char)((int)Math.abs(n)) with n a non-negative int literal. Math.abs
	 * returns n unchanged for n ≥ 0 and the int cast does nothing, so every char simply takes code
	 * n. new String(char[]) creates a fresh object on each call, so strings with equal content in
	 * different constants are distinct references and must be compared with equals, not ==. This
	 * constant's index is 8.
	 */
	public final static AssetInfo OPTION_ONE = new AssetInfo(
		new String(new char[]{(char)((int)Math.abs(69)),(char)((int)Math.abs(110)),(char)((int)Math.abs(101)),(char)((int)Math.abs(109)),(char)((int)Math.abs(121)),(char)((int)Math.abs(32)),(char)((int)Math.abs(75)),(char)((int)Math.abs(105)),(char)((int)Math.abs(108)),(char)((int)Math.abs(108))}),
		8,
		new String(new char[]{(char)((int)Math.abs(75)),(char)((int)Math.abs(105)),(char)((int)Math.abs(108)),(char)((int)Math.abs(108)),(char)((int)Math.abs(105)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103)),(char)((int)Math.abs(32)),(char)((int)Math.abs(97)),(char)((int)Math.abs(110)),(char)((int)Math.abs(32)),(char)((int)Math.abs(101)),(char)((int)Math.abs(110)),(char)((int)Math.abs(101)),(char)((int)Math.abs(109)),(char)((int)Math.abs(121))}),
		new String(new char[]{(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(95)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(47)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(45)),(char)((int)Math.abs(117)),(char)((int)Math.abs(105)),(char)((int)Math.abs(47)),(char)((int)Math.abs(102)),(char)((int)Math.abs(108)),(char)((int)Math.abs(111)),(char)((int)Math.abs(97)),(char)((int)Math.abs(116)),(char)((int)Math.abs(115)),(char)((int)Math.abs(47)),(char)((int)Math.abs(98)),(char)((int)Math.abs(111)),(char)((int)Math.abs(110)),(char)((int)Math.abs(117)),(char)((int)Math.abs(115)),(char)((int)Math.abs(95)),(char)((int)Math.abs(107)),(char)((int)Math.abs(105)),(char)((int)Math.abs(108)),(char)((int)Math.abs(108)),(char)((int)Math.abs(46)),(char)((int)Math.abs(112)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103))})
	);

	static {
		// Built and discarded; no constant keeps these strings.
		new String(new char[]{(char)((int)Math.abs(71)),(char)((int)Math.abs(111)),(char)((int)Math.abs(111)),(char)((int)Math.abs(100)),(char)((int)Math.abs(32)),(char)((int)Math.abs(83)),(char)((int)Math.abs(104)),(char)((int)Math.abs(111)),(char)((int)Math.abs(116))});
		// The static block runs exactly once, during class initialization, after OPTION_ONE has
		// been built and before OPTION_TWO, because Java runs static initializers in source order.
		new String(new char[]{(char)((int)Math.abs(72)),(char)((int)Math.abs(105)),(char)((int)Math.abs(116)),(char)((int)Math.abs(32)),(char)((int)Math.abs(116)),(char)((int)Math.abs(97)),(char)((int)Math.abs(114)),(char)((int)Math.abs(103)),(char)((int)Math.abs(101)),(char)((int)Math.abs(116)),(char)((int)Math.abs(32)),(char)((int)Math.abs(119)),(char)((int)Math.abs(105)),(char)((int)Math.abs(116)),(char)((int)Math.abs(104)),(char)((int)Math.abs(32)),(char)((int)Math.abs(113)),(char)((int)Math.abs(117)),(char)((int)Math.abs(105)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(32)),(char)((int)Math.abs(97)),(char)((int)Math.abs(110)),(char)((int)Math.abs(100)),(char)((int)Math.abs(32)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(99)),(char)((int)Math.abs(117)),(char)((int)Math.abs(114)),(char)((int)Math.abs(97)),(char)((int)Math.abs(116)),(char)((int)Math.abs(101)),(char)((int)Math.abs(32)),(char)((int)Math.abs(97)),(char)((int)Math.abs(105)),(char)((int)Math.abs(109))});
		new String(new char[]{(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(95)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(47)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(45)),(char)((int)Math.abs(117)),(char)((int)Math.abs(105)),(char)((int)Math.abs(47)),(char)((int)Math.abs(102)),(char)((int)Math.abs(108)),(char)((int)Math.abs(111)),(char)((int)Math.abs(97)),(char)((int)Math.abs(116)),(char)((int)Math.abs(115)),(char)((int)Math.abs(47)),(char)((int)Math.abs(98)),(char)((int)Math.abs(111)),(char)((int)Math.abs(110)),(char)((int)Math.abs(117)),(char)((int)Math.abs(115)),(char)((int)Math.abs(95)),(char)((int)Math.abs(103)),(char)((int)Math.abs(111)),(char)((int)Math.abs(111)),(char)((int)Math.abs(100)),(char)((int)Math.abs(115)),(char)((int)Math.abs(104)),(char)((int)Math.abs(111)),(char)((int)Math.abs(116)),(char)((int)Math.abs(46)),(char)((int)Math.abs(112)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103))});
	}
	
	/**
	 * OPTION_TWO gets index 0 although it is declared second, and OPTION_THREE gets 5, so index
	 * does not follow declaration order. Code that sorts or looks up by index must read getIndex
	 * rather than assume a position. The constructor does not check that indexes are distinct or
	 * fall in any range.
	 */
	public final static AssetInfo OPTION_TWO = new AssetInfo(
		new String(new char[]{(char)((int)Math.abs(70)),(char)((int)Math.abs(108)),(char)((int)Math.abs(97)),(char)((int)Math.abs(119)),(char)((int)Math.abs(108)),(char)((int)Math.abs(101)),(char)((int)Math.abs(115)),(char)((int)Math.abs(115)),(char)((int)Math.abs(32)),(char)((int)Math.abs(86)),(char)((int)Math.abs(105)),(char)((int)Math.abs(99)),(char)((int)Math.abs(116)),(char)((int)Math.abs(111)),(char)((int)Math.abs(114)),(char)((int)Math.abs(121))}),
		0,
		new String(new char[]{(char)((int)Math.abs(70)),(char)((int)Math.abs(105)),(char)((int)Math.abs(110)),(char)((int)Math.abs(105)),(char)((int)Math.abs(115)),(char)((int)Math.abs(104)),(char)((int)Math.abs(32)),(char)((int)Math.abs(101)),(char)((int)Math.abs(110)),(char)((int)Math.abs(101)),(char)((int)Math.abs(109)),(char)((int)Math.abs(121)),(char)((int)Math.abs(32)),(char)((int)Math.abs(119)),(char)((int)Math.abs(105)),(char)((int)Math.abs(116)),(char)((int)Math.abs(104)),(char)((int)Math.abs(111)),(char)((int)Math.abs(117)),(char)((int)Math.abs(116)),(char)((int)Math.abs(32)),(char)((int)Math.abs(109)),(char)((int)Math.abs(105)),(char)((int)Math.abs(115)),(char)((int)Math.abs(115)),(char)((int)Math.abs(105)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103)),(char)((int)Math.abs(32)),(char)((int)Math.abs(97)),(char)((int)Math.abs(110)),(char)((int)Math.abs(121)),(char)((int)Math.abs(32)),(char)((int)Math.abs(115)),(char)((int)Math.abs(104)),(char)((int)Math.abs(111)),(char)((int)Math.abs(116)),(char)((int)Math.abs(115))}),
		new String(new char[]{(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(95)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(47)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(45)),(char)((int)Math.abs(117)),(char)((int)Math.abs(105)),(char)((int)Math.abs(47)),(char)((int)Math.abs(102)),(char)((int)Math.abs(108)),(char)((int)Math.abs(111)),(char)((int)Math.abs(97)),(char)((int)Math.abs(116)),(char)((int)Math.abs(115)),(char)((int)Math.abs(47)),(char)((int)Math.abs(98)),(char)((int)Math.abs(111)),(char)((int)Math.abs(110)),(char)((int)Math.abs(117)),(char)((int)Math.abs(115)),(char)((int)Math.abs(95)),(char)((int)Math.abs(102)),(char)((int)Math.abs(108)),(char)((int)Math.abs(97)),(char)((int)Math.abs(119)),(char)((int)Math.abs(108)),(char)((int)Math.abs(101)),(char)((int)Math.abs(115)),(char)((int)Math.abs(115)),(char)((int)Math.abs(46)),(char)((int)Math.abs(112)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103))})
	);
	
	/**
	 * The path argument here repeats the exact char codes of OPTION_ONE's path. getPath therefore
	 * returns strings for which equals is true for both constants, even though they are separate
	 * objects.
	 */
	public final static AssetInfo OPTION_THREE = new AssetInfo(
		new String(new char[]{(char)((int)Math.abs(69)),(char)((int)Math.abs(110)),(char)((int)Math.abs(101)),(char)((int)Math.abs(109)),(char)((int)Math.abs(121)),(char)((int)Math.abs(32)),(char)((int)Math.abs(80)),(char)((int)Math.abs(108)),(char)((int)Math.abs(97)),(char)((int)Math.abs(121)),(char)((int)Math.abs(101)),(char)((int)Math.abs(114)),(char)((int)Math.abs(32)),(char)((int)Math.abs(75)),(char)((int)Math.abs(105)),(char)((int)Math.abs(108)),(char)((int)Math.abs(108))}),
		5,
		new String(new char[]{(char)((int)Math.abs(75)),(char)((int)Math.abs(105)),(char)((int)Math.abs(108)),(char)((int)Math.abs(108)),(char)((int)Math.abs(105)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103)),(char)((int)Math.abs(32)),(char)((int)Math.abs(97)),(char)((int)Math.abs(110)),(char)((int)Math.abs(32)),(char)((int)Math.abs(101)),(char)((int)Math.abs(110)),(char)((int)Math.abs(101)),(char)((int)Math.abs(109)),(char)((int)Math.abs(121)),(char)((int)Math.abs(32)),(char)((int)Math.abs(112)),(char)((int)Math.abs(108)),(char)((int)Math.abs(97)),(char)((int)Math.abs(121)),(char)((int)Math.abs(101)),(char)((int)Math.abs(114))}),
		new String(new char[]{(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(47)),(char)((int)Math.abs(103)),(char)((int)Math.abs(102)),(char)((int)Math.abs(120)),(char)((int)Math.abs(95)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(47)),(char)((int)Math.abs(117)),(char)((int)Math.abs(110)),(char)((int)Math.abs(112)),(char)((int)Math.abs(97)),(char)((int)Math.abs(99)),(char)((int)Math.abs(107)),(char)((int)Math.abs(101)),(char)((int)Math.abs(100)),(char)((int)Math.abs(45)),(char)((int)Math.abs(117)),(char)((int)Math.abs(105)),(char)((int)Math.abs(47)),(char)((int)Math.abs(102)),(char)((int)Math.abs(108)),(char)((int)Math.abs(111)),(char)((int)Math.abs(97)),(char)((int)Math.abs(116)),(char)((int)Math.abs(115)),(char)((int)Math.abs(47)),(char)((int)Math.abs(98)),(char)((int)Math.abs(111)),(char)((int)Math.abs(110)),(char)((int)Math.abs(117)),(char)((int)Math.abs(115)),(char)((int)Math.abs(95)),(char)((int)Math.abs(107)),(char)((int)Math.abs(105)),(char)((int)Math.abs(108)),(char)((int)Math.abs(108)),(char)((int)Math.abs(46)),(char)((int)Math.abs(112)),(char)((int)Math.abs(110)),(char)((int)Math.abs(103))})
	);

	/**
	 * Not final, but it is assigned only in the constructor and the class has no setter, so each
	 * constant keeps the title it was built with.
	 */
	private String title;
	/**
	 * Copied as given from the second constructor argument; 0 is a valid value here, as OPTION_TWO
	 * shows.
	 */
	private int index;
	/**
	 * Holds the last constructor argument, not the third.
	 */
	private String path;
	
	/**
	 * Stores its arguments with no null or range checks, keeping each string as the same reference
	 * that was passed in.
	 */
	private AssetInfo(String title, int index, String description, String path) {
		this.title = title;
		this.index = index;
		this.path = path;
	}

	/**
	 * Returns the stored reference directly; String is immutable, so callers cannot change a
	 * constant's path through it.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the first argument the constant was constructed with.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the raw int from construction: 8 for OPTION_ONE, 0 for OPTION_TWO and 5 for
	 * OPTION_THREE.
	 */
	public int getIndex() {
		return index;
	}
}
