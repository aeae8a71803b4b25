/*
 * Supplies a random string from a fixed, built-in table. The table is a jagged array of groups,
 * each holding one or more alternative strings. getTable draws from it in two steps through
 * RandomPicker.randomOf: first a whole group, then one string inside the chosen group. The table
 * is filled once during class initialization, and nothing here reads input or keeps state between
 * calls.
 */
package privabex.engine.client.resource;

import privabex.engine.client.util.collection.RandomPicker;

/**
 * Everything here is static, so callers use NameTable.getTable() without creating an instance.
 */
public class NameTable {
	/**
	 * The table holds 42 groups of one to four strings each; a trailing comma inside an array
	 * initializer adds no element, so no group ends with an empty entry. Each string is assembled
	 * piece by piece, and the leading "" matters: it makes + concatenate text, whereas 'A' + 'B'
	 * alone is int addition yielding 131. Math.abs of these positive whole literals returns them
	 * unchanged, whichever of the int, long, float or double overloads applies, and the cast then
	 * yields the matching char.
	 */
	private static String [][] nameTable = { { "" + (char)Math.abs(65L) + "" + (char)Math.abs(110F) + "" + (char)Math.abs(100) + "" + (char)Math.abs(114D) + "" + (char)Math.abs(101), }
			, { "" + (char)Math.abs(65D) + "n" + (char)Math.abs(116F) + "wa" + (char)Math.abs(110F), "" + 'A' + (char)Math.abs(110) + "" + (char)Math.abs(116L) + "o" + (char)Math.abs(110F), }
			, { "" + (char)Math.abs(65) + "" + (char)Math.abs(114L) + "o" + 'n', }
			, { "" + 'C' + (char)Math.abs(104F) + "r" + (char)Math.abs(105F) + "s", "" + (char)Math.abs(75) + "r" + (char)Math.abs(105F) + "" + (char)Math.abs(115), }
			, { "" + 'C' + (char)Math.abs(108L) + "" + (char)Math.abs(97L) + "" + (char)Math.abs(117D) + "d" + (char)Math.abs(105D) + "" + (char)Math.abs(117) + "" + (char)Math.abs(115), }
			, { "" + (char)Math.abs(67F) + "" + (char)Math.abs(117F) + "" + (char)Math.abs(114L) + "" + (char)Math.abs(116F) + "i" + (char)Math.abs(115F), }
			, { "" + 'D' + "a" + (char)Math.abs(109D) + "" + (char)Math.abs(105F) + "" + (char)Math.abs(101D) + "" + (char)Math.abs(110F), "" + (char)Math.abs(68D) + "a" + "m" + (char)Math.abs(105F) + "" + (char)Math.abs(97L) + "n", "" + (char)Math.abs(68D) + "" + (char)Math.abs(97F) + "m" + (char)Math.abs(111F) + "" + (char)Math.abs(110L), }
			, { "" + (char)Math.abs(68) + "a" + 'n' + "" + 't' + "" + (char)Math.abs(101), }
			, { "" + 'D' + "" + (char)Math.abs(97F) + "" + 'r' + "" + 'i' + "" + 'u' + "" + (char)Math.abs(115D), }
			, { "" + (char)Math.abs(68L) + "" + (char)Math.abs(97L) + "" + (char)Math.abs(118) + "" + (char)Math.abs(111L) + "" + (char)Math.abs(110F), "" + (char)Math.abs(68D) + "" + 'e' + "" + (char)Math.abs(118) + "" + (char)Math.abs(97) + "" + (char)Math.abs(110F), }
			, { "" + 'D' + "" + (char)Math.abs(101) + "" + 'a' + "" + 'n' + "" + (char)Math.abs(103F) + "" + (char)Math.abs(101F) + "" + (char)Math.abs(108) + "" + (char)Math.abs(111F), "" + (char)Math.abs(68L) + "i" + 'a' + "" + (char)Math.abs(110D) + "" + (char)Math.abs(103F) + "" + (char)Math.abs(101L) + "" + (char)Math.abs(108L) + "" + (char)Math.abs(111D), }
			, { "" + (char)Math.abs(68D) + "" + (char)Math.abs(101) + "" + (char)Math.abs(101) + "", }
			, { "" + 'D' + "e" + (char)Math.abs(109L) + "" + (char)Math.abs(97F) + "" + 'r' + "" + (char)Math.abs(99L) + "" + (char)Math.abs(117L) + "" + (char)Math.abs(115L), }
			, { "" + (char)Math.abs(68) + "" + (char)Math.abs(101F) + "" + 'm' + "" + (char)Math.abs(101D) + "" + (char)Math.abs(116D) + "" + (char)Math.abs(114L) + "" + 'i' + "" + (char)Math.abs(117) + "" + (char)Math.abs(115F), }
			, { "" + (char)Math.abs(68) + "e" + (char)Math.abs(111F) + "" + (char)Math.abs(110L) + "" + 't' + "" + 'e' + "", }
			, { "" + (char)Math.abs(68F) + "" + 'e' + "" + (char)Math.abs(115) + "" + (char)Math.abs(104D) + "" + (char)Math.abs(97) + "" + (char)Math.abs(119D) + "" + (char)Math.abs(110L) + "", "" + (char)Math.abs(68L) + "" + (char)Math.abs(97F) + "" + (char)Math.abs(115) + "h" + (char)Math.abs(97) + "" + (char)Math.abs(119) + "" + (char)Math.abs(110D) + "", }
			, { "" + 'D' + "" + (char)Math.abs(101D) + "" + (char)Math.abs(39D) + "A" + 'n' + "" + (char)Math.abs(100L) + "" + 'r' + "" + (char)Math.abs(101) + "", }
			, { "" + (char)Math.abs(68F) + "i" + (char)Math.abs(111) + "" + (char)Math.abs(110F), "" + (char)Math.abs(68D) + "" + (char)Math.abs(101) + "" + (char)Math.abs(111) + "" + (char)Math.abs(110F), }
			, { "" + (char)Math.abs(68L) + "" + 'o' + "" + (char)Math.abs(110) + "" + 't' + "" + (char)Math.abs(101D) + "" + (char)Math.abs(108D) + "l", }
			, { "" + (char)Math.abs(68L) + "" + (char)Math.abs(117L) + "" + (char)Math.abs(113) + "u" + (char)Math.abs(97F) + "" + (char)Math.abs(110D) + "", }
			, { "" + (char)Math.abs(74) + "a" + 'd' + "" + (char)Math.abs(101L) + "" + 'n' + "", "" + (char)Math.abs(74L) + "" + (char)Math.abs(97D) + "" + 'y' + "" + (char)Math.abs(100) + "" + (char)Math.abs(101F) + "" + (char)Math.abs(110F) + "", "" + (char)Math.abs(74L) + "" + (char)Math.abs(97L) + "" + (char)Math.abs(121L) + "" + (char)Math.abs(100) + "" + (char)Math.abs(111L) + "" + (char)Math.abs(110F) + "", "" + (char)Math.abs(74) + "" + (char)Math.abs(97) + "" + 'l' + "" + 'e' + "" + (char)Math.abs(110) + "", }
			, { "" + (char)Math.abs(74L) + "a" + 'k' + "" + 'e' + "", }
			, { "" + (char)Math.abs(74F) + "" + (char)Math.abs(97F) + "" + (char)Math.abs(109L) + "" + 'a' + "" + 'r' + "", "" + (char)Math.abs(74F) + "" + (char)Math.abs(97D) + "" + 'm' + "" + (char)Math.abs(97L) + "" + 'l' + "", }
			, { "" + (char)Math.abs(74D) + "" + 'a' + "" + 'm' + "" + (char)Math.abs(101F) + "" + (char)Math.abs(115F) + "", }
			, { "" + 'J' + "" + (char)Math.abs(117D) + "" + (char)Math.abs(108D) + "" + (char)Math.abs(101) + "" + (char)Math.abs(115) + "", }
			, { "" + 'K' + "" + (char)Math.abs(97) + "" + (char)Math.abs(114L) + "" + (char)Math.abs(101F) + "" + (char)Math.abs(101) + "" + (char)Math.abs(109) + "", }
			, { "" + 'K' + "" + (char)Math.abs(117D) + "" + 't' + "" + (char)Math.abs(116D) + "" + (char)Math.abs(121F) + "", "" + 'C' + "" + (char)Math.abs(117F) + "" + (char)Math.abs(116D) + "" + (char)Math.abs(116) + "" + (char)Math.abs(121F) + "", }
			, { "" + (char)Math.abs(76) + "" + (char)Math.abs(97L) + "" + (char)Math.abs(109F) + "" + (char)Math.abs(97L) + "" + (char)Math.abs(114L) + "", }
			, { "" + (char)Math.abs(77) + "a" + 'r' + "" + (char)Math.abs(99) + "" + (char)Math.abs(117L) + "" + (char)Math.abs(115F) + "", }
			, { "" + (char)Math.abs(77F) + "a" + (char)Math.abs(114) + "" + (char)Math.abs(113D) + "" + (char)Math.abs(117) + "" + (char)Math.abs(101F) + "" + (char)Math.abs(108D) + "", }
			, { "" + (char)Math.abs(77L) + "" + 'o' + "" + (char)Math.abs(110L) + "" + (char)Math.abs(116L) + "" + (char)Math.abs(101D) + "" + (char)Math.abs(108F) + "" + (char)Math.abs(108) + "", }
			, { "" + (char)Math.abs(78F) + "" + (char)Math.abs(105) + "" + (char)Math.abs(110) + "" + 'o' + "", }
			, { "" + 'O' + "" + (char)Math.abs(100D) + "" + (char)Math.abs(101D) + "" + (char)Math.abs(121F) + "", "" + 'O' + "d" + (char)Math.abs(97) + "" + (char)Math.abs(121L) + "", }
			, { "" + (char)Math.abs(79) + "" + (char)Math.abs(100L) + "" + (char)Math.abs(101L) + "" + (char)Math.abs(108D) + "" + (char)Math.abs(108D) + "", }
			, { "" + (char)Math.abs(79D) + "" + (char)Math.abs(109) + "a" + (char)Math.abs(114L) + "", }
			, { "" + (char)Math.abs(81D) + "" + (char)Math.abs(117L) + "" + (char)Math.abs(101) + "" + (char)Math.abs(110D) + "" + 't' + "" + 'i' + "" + (char)Math.abs(110F) + "", }
			, { "" + (char)Math.abs(82L) + "a" + (char)Math.abs(107D) + "" + (char)Math.abs(101D) + "" + (char)Math.abs(101F) + "" + (char)Math.abs(109) + "", }
			, { "" + (char)Math.abs(82L) + "" + (char)Math.abs(97) + "" + 's' + "" + 'h' + "" + (char)Math.abs(97L) + "" + 'd' + "", }
			, { "" + (char)Math.abs(84L) + "" + (char)Math.abs(97) + "" + (char)Math.abs(121L) + "", "" + (char)Math.abs(84L) + "" + (char)Math.abs(121F) + "", }
			, { "" + 'T' + "" + (char)Math.abs(101D) + "" + (char)Math.abs(114F) + "" + (char)Math.abs(114F) + "" + (char)Math.abs(101D) + "" + (char)Math.abs(110L) + "" + (char)Math.abs(99D) + "" + (char)Math.abs(101D) + "", }
			, { "" + (char)Math.abs(84D) + "" + (char)Math.abs(114) + "" + (char)Math.abs(101) + "", "" + 'T' + "" + 'r' + "" + (char)Math.abs(97L) + "" + 'y' + "", }
			, { "" + (char)Math.abs(84F) + "" + 'r' + "" + (char)Math.abs(101L) + "" + (char)Math.abs(118L) + "" + 'o' + "" + 'n' + "", }
	};
	/**
	 * Returns one String from nameTable, chosen anew on each call, so two calls may return the
	 * same string. Because the pick has two stages, a string's odds depend on its group's size. If
	 * randomOf chooses evenly, a string in a one-entry group comes up with probability 1/42, while
	 * each string in a four-entry group comes up with 1/42 × 1/4 = 1/168. Adding an entry to a
	 * group therefore lowers the odds of that group's other strings only.
	 */
	public static String getTable() {
		// The inner call picks a group and the outer call picks within it, so the table must stay
		// non-empty and so must every group; a group with no entries would leave the second pick
		// nothing to choose. The field is private and not final, but no code shown reassigns it,
		// so the groups listed above are the ones drawn from.
		return RandomPicker.randomOf(RandomPicker.randomOf(nameTable)); 
	}	
}
