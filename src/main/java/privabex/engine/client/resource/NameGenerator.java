/*
 * Builds random display names from fixed word pools. generateNames returns one entry for every
 * distinct base name, in the random order drawn, each optionally followed by a suffix. decorate
 * takes any string and surrounds it with an optional leading word, an optional middle word and a
 * closing word that is always added. All pools are static arrays filled once by the static
 * initializer and only read afterwards, so the two methods share that state and can be called in
 * any order once the class is loaded. Each random choice comes from a Math.random threshold or
 * from a fresh RandomPicker per pick.
 */
package privabex.engine.client.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import privabex.engine.client.util.collection.RandomPicker;

/**
 * All state is class-level, so every caller draws from the same pools.
 */
public class NameGenerator
{
    // Base names, each used at most once by generateNames
    private static String[] baseNames;
    // Optionally appended to a base name
    private static String[] baseSuffixes;
    // Optionally placed after or before the decorated name
    private static String[] leadingWords;
    // Optionally placed before the closing word
    private static String[] middleWords;
    // Always ends a decorated name
    private static String[] closingWords;

    // Wraps s with randomly chosen words, separated by single spaces
    public static String decorate(final String s) {
        // The result is built by appending pieces that each carry a trailing separator, and the
        // final trim removes the last one.
        String concat = new String(new char[0]);
        // When true, s is placed before the optional leading word; when false, after it. The
        // chance is 40%.
        final boolean prefix = Math.random() < 0.4;
        if (prefix) {
            // String.concat throws NullPointerException for a null s, so a null input fails here
            // or at the contains check below.
            concat = concat.concat(s).concat(new String(new char[] { (char)Math.abs(32.0) }));
        }
        // The chance of a leading word is 10% if s already contains the separator (a multi-word
        // input) and 15% otherwise, so longer inputs are padded less often.
        final boolean media = Math.random() < (s.contains(new String(new char[] { (char)Math.abs(32.0) })) ? 0.1 : 0.15);
        if (media) {
            // A fresh RandomPicker is created for each pick, and the cast back to String relies on
            // the pool holding only strings.
            concat = concat.concat((String)new RandomPicker().randomItem((Object[])NameGenerator.leadingWords)).concat(new String(new char[] { (char)Math.abs(32L) }));
        }
        // This mirrors the prefix branch, so s appears exactly once in the result.
        if (!prefix) {
            concat = concat.concat(s).concat(new String(new char[] { (char)Math.abs(32.0) }));
        }
        // The middle-word chance starts at 70%, is halved when a leading word was added, and is
        // cut to 30% of that for multi-word input. For example, a single word with no leading word
        // gives 0.7, a single word with a leading word gives 0.35, and a multi-word input with a
        // leading word gives 0.35 × 0.3 = 0.105.
        double n = 0.7;
        if (media) {
            n = 0.35;
        }
        if (s.contains(new String(new char[] { (char)Math.abs(32) }))) {
            n *= 0.3;
        }
        if (Math.random() < n) {
            concat = concat.concat((String)new RandomPicker().randomItem((Object[])NameGenerator.middleWords)).concat(new String(new char[] { (char)Math.abs(32.0f) }));
        }
        // The closing word is appended unconditionally, so every result ends with one. The
        // possible shapes are s [L] [M] C or [L] s [M] C, where the bracketed parts are optional.
        concat = concat.concat((String)new RandomPicker().randomItem((Object[])NameGenerator.closingWords)).concat(new String(new char[] { (char)Math.abs(32.0f) }));
        // trim only removes separators at either end. With an empty s placed after a leading word,
        // the two separators around the empty slot stay next to each other in the middle.
        return concat.trim();
    }
    
    /**
     * Draws base names at random and rejects repeats until each one has been taken once; the list
     * order is the draw order.
     */
    public static List<String> generateNames() {
        final List<String> list = new ArrayList<String>();
        // Tracks base names already taken and compares them before any suffix is added, so two
        // entries can share a suffix but never a base name.
        final Set<String> set = new HashSet<String>();
        // The loop ends only if all baseNames entries are pairwise distinct, because a repeated
        // entry would keep the set below the array length forever. An empty array returns an empty
        // list at once. Rejection sampling turns later draws mostly into misses: for 31 names the
        // expected number of draws is about 31 × H(31) ≈ 125.
        while (set.size() < NameGenerator.baseNames.length) {
            String concat = (String)new RandomPicker().randomItem((Object[])NameGenerator.baseNames);
            if (set.contains(concat)) {
                // A repeat is dropped without consuming a suffix draw, so the suffix chances below
                // apply once per distinct name.
                continue;
            }
            set.add(concat);
            // Each name gets a suffix independently with a 65% chance; suffixes are drawn with
            // replacement and may repeat across names.
            boolean withSuffix = Math.random() < 0.65;
            if (withSuffix) {
                concat = concat
                        .concat(new String(new char[] { (char)Math.abs(32.0f)})).concat((String)new RandomPicker().randomItem((Object[])NameGenerator.baseSuffixes));
            }
            // The list receives the possibly suffixed name, while the set keeps the bare one.
            list.add(concat);
        }
        // The list size equals baseNames.length whenever the loop finishes.
        return list;
    }
    
    static {
        // These 31 base names feed generateNames, which returns one entry per distinct value here.
        NameGenerator.baseNames = new String[] { new String(new char[] { (char)Math.abs(65.0), 'r', (char)Math.abs(99.0), 'h', (char)Math.abs(101.0), (char)Math.abs(114) }), new String(new char[] { (char)Math.abs(66L), 'e', (char)Math.abs(108.0f), (char)Math.abs(109), 'o', (char)Math.abs(110), 't' }), new String(new char[] { 'B', (char)Math.abs(111), (char)Math.abs(121), 'l', 'e' }), new String(new char[] { (char)Math.abs(66L), (char)Math.abs(97L), (char)Math.abs(108.0f), (char)Math.abs(100.0), (char)Math.abs(119L), (char)Math.abs(105L), (char)Math.abs(110) }), new String(new char[] { (char)Math.abs(66.0f), 'r', (char)Math.abs(105), (char)Math.abs(103.0f), (char)Math.abs(104.0), (char)Math.abs(116L), (char)Math.abs(111.0f), (char)Math.abs(110) }), new String(new char[] { (char)Math.abs(66), (char)Math.abs(117.0), (char)Math.abs(110.0), (char)Math.abs(107), (char)Math.abs(101.0), (char)Math.abs(114) }), new String(new char[] { 'C', 'e', (char)Math.abs(110L), (char)Math.abs(116.0f), 'u', 'r', (char)Math.abs(121L) }), new String(new char[] { (char)Math.abs(67), 'y', 'p', (char)Math.abs(114), 'e', (char)Math.abs(115.0f), 's' }), new String(new char[] { (char)Math.abs(69.0f), (char)Math.abs(108), (char)Math.abs(109.0f), (char)Math.abs(104), 'u', 'r', 's', (char)Math.abs(116.0) }), new String(new char[] { (char)Math.abs(69L), (char)Math.abs(108.0), (char)Math.abs(109), (char)Math.abs(119.0), (char)Math.abs(111.0), (char)Math.abs(111.0), (char)Math.abs(100) }), new String(new char[] { (char)Math.abs(69L), 'n', 'g', (char)Math.abs(108.0f), 'e', 'w', (char)Math.abs(111), 'o', 'd' }), new String(new char[] { 'F', (char)Math.abs(114.0f), (char)Math.abs(97.0f), (char)Math.abs(110.0f), (char)Math.abs(107L), 'l', 'i', (char)Math.abs(110L) }), new String(new char[] { (char)Math.abs(70L), 'u', (char)Math.abs(108), 't', 'o', 'n' }), new String(new char[] { 'G', (char)Math.abs(97.0), (char)Math.abs(114.0), (char)Math.abs(102), 'i', (char)Math.abs(101.0), (char)Math.abs(108.0), (char)Math.abs(100.0f) }), new String(new char[] { 'J', 'e', (char)Math.abs(102L), (char)Math.abs(102.0f), (char)Math.abs(101L), (char)Math.abs(114.0), (char)Math.abs(115), (char)Math.abs(111L), (char)Math.abs(110) }), new String(new char[] { (char)Math.abs(76.0), 'a', (char)Math.abs(102L), (char)Math.abs(97.0), (char)Math.abs(121L), (char)Math.abs(101L), (char)Math.abs(116.0), (char)Math.abs(116L), (char)Math.abs(101) }), new String(new char[] { 'L', (char)Math.abs(101L), (char)Math.abs(119L), 'i', 's' }), new String(new char[] { (char)Math.abs(76.0), 'i', (char)Math.abs(110.0), 'c', (char)Math.abs(111L), (char)Math.abs(108.0), 'n' }), new String(new char[] { (char)Math.abs(77.0f), (char)Math.abs(105.0f), 'l', (char)Math.abs(108.0), (char)Math.abs(101), (char)Math.abs(110), 'i', (char)Math.abs(117L), (char)Math.abs(109.0) }), new String(new char[] { (char)Math.abs(77.0), (char)Math.abs(105.0), 's', (char)Math.abs(115.0), (char)Math.abs(105L), 'o', 'n' }), new String(new char[] { 'M', (char)Math.abs(111.0), (char)Math.abs(110.0f), (char)Math.abs(114), 'o', (char)Math.abs(101.0) }), new String(new char[] { (char)Math.abs(79.0), (char)Math.abs(97.0), (char)Math.abs(107.0), (char)Math.abs(119.0), (char)Math.abs(111), 'o', (char)Math.abs(100) }), new String(new char[] { 'P', (char)Math.abs(97), (char)Math.abs(108), (char)Math.abs(109.0f), 's' }), new String(new char[] { 'P', 'u', 'l', (char)Math.abs(108.0f), 'm', 'a', 'n' }), new String(new char[] { 'R', (char)Math.abs(101.0f), 'g', (char)Math.abs(101), (char)Math.abs(110.0f), (char)Math.abs(116) }), new String(new char[] { 'R', (char)Math.abs(111.0f), (char)Math.abs(115.0f), (char)Math.abs(101.0f), 'd', 'a', (char)Math.abs(108L), (char)Math.abs(101L) }), new String(new char[] { (char)Math.abs(84.0f), (char)Math.abs(101.0), (char)Math.abs(114), (char)Math.abs(109L), (char)Math.abs(105.0), (char)Math.abs(110.0), (char)Math.abs(97.0), (char)Math.abs(108.0f) }), new String(new char[] { 'T', (char)Math.abs(114L), (char)Math.abs(101.0), 'n', (char)Math.abs(116L), (char)Math.abs(111.0f), 'n' }), new String(new char[] { (char)Math.abs(86), (char)Math.abs(97), (char)Math.abs(110.0), (char)Math.abs(32.0f), (char)Math.abs(66L), 'u', (char)Math.abs(114L), 'e', 'n' }), new String(new char[] { 'W', 'a', (char)Math.abs(114), 'n', 'e', (char)Math.abs(114.0) }), new String(new char[] { 'W', (char)Math.abs(97), (char)Math.abs(114), (char)Math.abs(114.0f), (char)Math.abs(101), (char)Math.abs(110L) }) };
        // These 15 suffixes are used only by generateNames.
        NameGenerator.baseSuffixes = new String[] { new String(new char[] { (char)Math.abs(72), 'e', (char)Math.abs(105), (char)Math.abs(103L), 'h', (char)Math.abs(116), 's' }), new String(new char[] { (char)Math.abs(80.0), 'a', (char)Math.abs(114.0f), (char)Math.abs(107L) }), new String(new char[] { (char)Math.abs(72.0), (char)Math.abs(105), (char)Math.abs(108.0f), 'l', 's' }), new String(new char[] { (char)Math.abs(69L), (char)Math.abs(115L), 't', (char)Math.abs(97.0), 't', (char)Math.abs(101), (char)Math.abs(115.0) }), new String(new char[] { (char)Math.abs(71.0), (char)Math.abs(114L), 'o', (char)Math.abs(118.0f), (char)Math.abs(101) }), new String(new char[] { 'P', (char)Math.abs(114.0f), (char)Math.abs(111), (char)Math.abs(106), 'e', (char)Math.abs(99.0f), (char)Math.abs(116.0f), (char)Math.abs(115) }), new String(new char[] { 'C', (char)Math.abs(105.0f), 't', (char)Math.abs(121L) }), new String(new char[] { 'O', (char)Math.abs(97L), 'k', (char)Math.abs(115.0) }), new String(new char[] { (char)Math.abs(82), (char)Math.abs(111.0), (char)Math.abs(119.0) }), new String(new char[] { 'D', (char)Math.abs(105L), (char)Math.abs(115.0), (char)Math.abs(116.0f), (char)Math.abs(114.0f), (char)Math.abs(105L), (char)Math.abs(99L), (char)Math.abs(116) }), new String(new char[] { (char)Math.abs(84.0f), (char)Math.abs(101.0), (char)Math.abs(114.0f), (char)Math.abs(114.0f), (char)Math.abs(97.0f), 'c', 'e', (char)Math.abs(115.0f) }), new String(new char[] { 'S', (char)Math.abs(99), 'h', (char)Math.abs(101), (char)Math.abs(109L), (char)Math.abs(101L) }), new String(new char[] { 'H', 'o', (char)Math.abs(117.0), (char)Math.abs(115.0f), (char)Math.abs(105), (char)Math.abs(110.0), (char)Math.abs(103.0) }), new String(new char[] { 'H', (char)Math.abs(111), 'm', 'e', (char)Math.abs(115.0) }), new String(new char[] { (char)Math.abs(82L), (char)Math.abs(101.0f), (char)Math.abs(115.0f), (char)Math.abs(105.0f), 'd', (char)Math.abs(101L), (char)Math.abs(110.0f), 'c', (char)Math.abs(101), (char)Math.abs(115.0) }) };
        // These 3 leading words are used only by decorate.
        NameGenerator.leadingWords = new String[] { new String(new char[] { (char)Math.abs(77L), (char)Math.abs(105L), (char)Math.abs(103.0), 'h', (char)Math.abs(116.0), (char)Math.abs(121) }), new String(new char[] { 'O', (char)Math.abs(114.0f), (char)Math.abs(105.0), 'g', (char)Math.abs(105L), (char)Math.abs(110.0), 'a', 'l' }), new String(new char[] { (char)Math.abs(82L), (char)Math.abs(111.0f), (char)Math.abs(108L), (char)Math.abs(108), (char)Math.abs(105), 'n', '\'' }) };
        // These 4 middle words are used only by decorate.
        NameGenerator.middleWords = new String[] { new String(new char[] { 'I', (char)Math.abs(109.0f), (char)Math.abs(109), (char)Math.abs(111), (char)Math.abs(114L), (char)Math.abs(116L), (char)Math.abs(97L), (char)Math.abs(108L) }), new String(new char[] { (char)Math.abs(83.0f), (char)Math.abs(116), 'r', (char)Math.abs(101.0f), 'e', 't' }), new String(new char[] { (char)Math.abs(71.0f), (char)Math.abs(97), (char)Math.abs(110.0), 'g', (char)Math.abs(115L), (char)Math.abs(116), (char)Math.abs(101.0f), 'r' }), new String(new char[] { (char)Math.abs(71.0), 'h', (char)Math.abs(101L), 't', (char)Math.abs(116.0f), (char)Math.abs(111.0f) }) };
        // These 17 closing words supply the one word that every decorate result ends with.
        NameGenerator.closingWords = new String[] { new String(new char[] { (char)Math.abs(70.0f), (char)Math.abs(97L), 'm', 'i', (char)Math.abs(108L), (char)Math.abs(121.0) }), new String(new char[] { (char)Math.abs(79), 'u', 't', (char)Math.abs(108.0), (char)Math.abs(97.0f), (char)Math.abs(119L), (char)Math.abs(115) }), new String(new char[] { 'D', (char)Math.abs(105L), (char)Math.abs(115.0f), (char)Math.abs(99.0f), (char)Math.abs(105L), (char)Math.abs(112), (char)Math.abs(108.0), (char)Math.abs(101L), (char)Math.abs(115.0f) }), new String(new char[] { (char)Math.abs(71), (char)Math.abs(117.0f), 'e', (char)Math.abs(114.0f), (char)Math.abs(105.0f), (char)Math.abs(108.0), (char)Math.abs(108.0f), 'a', 's' }), new String(new char[] { (char)Math.abs(78L), 'a', 't', (char)Math.abs(105L), 'o', (char)Math.abs(110L) }), new String(new char[] { (char)Math.abs(77), (char)Math.abs(97.0f), (char)Math.abs(102L), 'i', (char)Math.abs(97L) }), new String(new char[] { (char)Math.abs(67L), (char)Math.abs(114.0), (char)Math.abs(105), (char)Math.abs(112.0), 's' }), new String(new char[] { 'B', (char)Math.abs(108), (char)Math.abs(111), (char)Math.abs(111.0f), 'd', 's' }), new String(new char[] { (char)Math.abs(67L), (char)Math.abs(111.0f), 'u', (char)Math.abs(110.0f), (char)Math.abs(99L), (char)Math.abs(105), (char)Math.abs(108.0f) }), new String(new char[] { 'K', 'i', 'n', (char)Math.abs(103.0), (char)Math.abs(115.0) }), new String(new char[] { (char)Math.abs(77.0f), (char)Math.abs(111.0), (char)Math.abs(98.0f) }), new String(new char[] { (char)Math.abs(83.0f), (char)Math.abs(121.0f), 'n', (char)Math.abs(100.0f), (char)Math.abs(105), (char)Math.abs(99), (char)Math.abs(97L), (char)Math.abs(116.0), (char)Math.abs(101.0) }), new String(new char[] { (char)Math.abs(87L), 'a', (char)Math.abs(114.0), (char)Math.abs(114.0f), (char)Math.abs(105), (char)Math.abs(111.0), (char)Math.abs(114.0), (char)Math.abs(115.0f) }), new String(new char[] { 'U', (char)Math.abs(110L), 'd', 'e', 'r', (char)Math.abs(103.0f), 'r', 'o', (char)Math.abs(117.0), (char)Math.abs(110.0f), 'd' }), new String(new char[] { (char)Math.abs(67.0), 'a', 'r', 't', (char)Math.abs(101.0f), 'l' }), new String(new char[] { (char)Math.abs(84L), (char)Math.abs(104.0f), (char)Math.abs(117), (char)Math.abs(103.0f), 's' }), new String(new char[] { (char)Math.abs(66.0), 'o', 'y', (char)Math.abs(115.0f) }) };
    }
}
