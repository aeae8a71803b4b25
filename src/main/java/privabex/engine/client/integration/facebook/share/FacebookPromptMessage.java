/*
 * Defines share-prompt payloads for the Facebook integration. Each nested subclass fixes a header,
 * subheader, summary and title at construction, and supplies an anonymous TextProvider that builds
 * the longer body text on demand. Constructor arguments such as a friend name, a rank or a length
 * are captured by that provider. The current player's name is fetched from the engine's login info
 * only when resolveMessage is called. Several bodies repeat one possessive rule: a name ending in
 * s or z, ignoring case, gets a bare apostrophe, and any other name gets apostrophe-s.
 */
package privabex.engine.client.integration.facebook.share;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.util.TextUtils;

/**
 * Abstract only so that callers build one of the nested subclasses; it declares no abstract
 * methods, so all behaviour comes from the fields set in the constructor and from the provider
 * passed up to it.
 */
public abstract class FacebookPromptMessage {

    /**
     * First constructor argument, returned as-is by getHeader; no code here reassigns it after
     * construction.
     */
    private String header;
    /**
     * Second constructor argument, returned unchanged by getSubHeader.
     */
    private String subHeader;
    /**
     * Third constructor argument; depending on the subclass it embeds a friend name, holds a
     * vehicle name, or is an empty string built from an empty char array.
     */
    private String summary;
    /**
     * Fixed title text, kept apart from the body: getMessage returns this stored value, whereas
     * resolveMessage builds fresh text through provider.
     */
    private String message;
    /**
     * Supplies the body text; it is held by reference and invoked on every resolveMessage call, so
     * its output can change between calls if the login info it reads changes.
     */
    private FacebookPromptMessage.TextProvider provider;

    /**
     * Set only through the private constructor; every shown subclass reaches it through the public
     * constructor, so it always receives that constructor's default string.
     */
    private String extra;

    /**
     * Entry point for all subclasses. It delegates to the private constructor with a fixed default
     * for extra, so no subclass supplies its own value. Nothing here validates the arguments, and
     * a null provider would fail only later, with a NullPointerException in resolveMessage.
     */
    public FacebookPromptMessage(String header, String subHeader, String summary, String message,
        FacebookPromptMessage.TextProvider provider) {

        // default image URL
        this(header, subHeader, summary, message, provider,
            new String(new char[] { (char) Math.abs('h'), (char) Math.abs('t'),
                (char) Math.abs('t'), (char) Math.abs('p'), (char) Math.abs(':'),
                (char) Math.abs('/'), (char) Math.abs('/'), (char) Math.abs('w'),
                (char) Math.abs('w'), (char) Math.abs('w'), (char) Math.abs('.'),
                (char) Math.abs('g'), (char) Math.abs('a'), (char) Math.abs('m'),
                (char) Math.abs('e'), (char) Math.abs('.'), (char) Math.abs('e'),
                (char) Math.abs('x'), (char) Math.abs('a'), (char) Math.abs('m'),
                (char) Math.abs('p'), (char) Math.abs('l'), (char) Math.abs('e'),
                (char) Math.abs('/'), (char) Math.abs('p'), (char) Math.abs('l'),
                (char) Math.abs('a'), (char) Math.abs('y'), (char) Math.abs('/'),
                (char) Math.abs('g'), (char) Math.abs('f'), (char) Math.abs('x'),
                (char) Math.abs('/'), (char) Math.abs('f'), (char) Math.abs('b'),
                (char) Math.abs('/'), (char) Math.abs('g'), (char) Math.abs('i'),
                (char) Math.abs('c'), (char) Math.abs('o'), (char) Math.abs('n'),
                (char) Math.abs('.'), (char) Math.abs('p'), (char) Math.abs('n'),
                (char) Math.abs('g') }));
    }

    /**
     * Stores all six values without checking them. Being private, it is reachable only from code
     * inside this top-level class, and the shown code reaches it solely through the public
     * constructor.
     */
    private FacebookPromptMessage(String header, String subHeader, String summary, String message,
        FacebookPromptMessage.TextProvider provider, String extra) {

        this.header = header;
        this.subHeader = subHeader;
        this.summary = summary;
        this.message = message;
        this.provider = provider;
        this.extra = extra;
        this.extra = extra;
    }

    /**
     * Reads the player's name from the engine singleton at call time, not at construction, so
     * messages can be built before login data exists. It returns the first name when that is
     * non-null and the display name otherwise. Being private and static, it is shared by every
     * provider below.
     */
    private static String currentUserName() {

        // There is no null check on loginInfo: if the loader returns null, the next line throws
        // NullPointerException, so resolveMessage has to run after login info is available.
        FacebookLoginFlowAbstract.FacebookLoginInfo loginInfo = PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo();

        // A null first name is the only trigger for the fallback; if the display name is also
        // null, the providers' string concatenation renders it as the four letters null.
        return loginInfo.getFirstName() != null ? loginInfo.getFirstName() : loginInfo
            .getDisplayName();
    }

    /**
     * Returns the stored title, not the composed body; call resolveMessage for the text that names
     * the player.
     */
    public String getMessage() {

        return message;
    }

    /**
     * Returns the value set through the constructor chain, which for every shown subclass is the
     * public constructor's default.
     */
    public String getExtra() {

        return extra;
    }

    /**
     * Returns the first constructor argument unchanged; no formatting or lookup happens here.
     */
    public String getHeader() {

        return header;
    }

    /**
     * Returns the second constructor argument unchanged.
     */
    public String getSubHeader() {

        return subHeader;
    }

    /**
     * Empty for the subclasses that pass an empty char array, such as ConfirmationMessage,
     * CountedMessage, IndexedMessage and the DefaultMessage variants.
     */
    public String getSummary() {

        return summary;
    }

    /**
     * Calls the provider on every invocation rather than caching. Each call therefore re-reads the
     * current user name through currentUserName and rebuilds the string, and the result is never
     * written back into message.
     */
    public String resolveMessage() {

        return provider.text();
    }

    /**
     * Prompt tied to a named friend: friendName appears both in the stored title and in the body
     * text.
     */
    public static class ConfirmationMessage extends FacebookPromptMessage {

        /**
         * friendName is only concatenated here and never dereferenced, so a null value does not
         * throw; it shows up as the word null in both the title and the body.
         */
        public ConfirmationMessage(String friendName) {

            // Arguments in order: header, subheader, an empty summary, a title made of a fixed
            // prefix, friendName and an exclamation mark, and the body provider.
            super(new String(new char[] { (char) Math.abs('s'), (char) Math.abs('t'),
                (char) Math.abs('a'), (char) Math.abs('r'), (char) Math.abs('t') }), new String(
                new char[] { (char) Math.abs('b'), (char) Math.abs('e'), (char) Math.abs('e'),
                    (char) Math.abs('f') }), new String(new char[] {}), new String(new char[] {
                (char) Math.abs('B'), (char) Math.abs('e'), (char) Math.abs('e'),
                (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('w'),
                (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'), (char) Math.abs(' ') })
                + friendName + new String(new char[] { (char) Math.abs('!') }), new TextProvider() {

                // The anonymous provider captures friendName from the constructor; this compiles
                // only because the parameter is never reassigned, so it stays effectively final.
                @Override
                public String text() {

                    // Body order: player name, a fixed phrase, friendName, then a fixed closing
                    // phrase ending in a full stop.
                    return currentUserName()
                        + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('i'),
                            (char) Math.abs('s'), (char) Math.abs(' '), (char) Math.abs('b'),
                            (char) Math.abs('e'), (char) Math.abs('e'), (char) Math.abs('f'),
                            (char) Math.abs('i'), (char) Math.abs('n'),
                            (char) Math.abs('\''), (char) Math.abs(' '), (char) Math.abs('w'),
                            (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'),
                            (char) Math.abs(' ') })
                        + friendName
                        + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('o'),
                            (char) Math.abs('v'), (char) Math.abs('e'), (char) Math.abs('r'),
                            (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs(' '),
                            (char) Math.abs('j'), (char) Math.abs('a'), (char) Math.abs('c'),
                            (char) Math.abs('k'), (char) Math.abs('i'), (char) Math.abs('n'),
                            (char) Math.abs('g'), (char) Math.abs(' '), (char) Math.abs('o'),
                            (char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('h'),
                            (char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs(' '),
                            (char) Math.abs('w'), (char) Math.abs('o'), (char) Math.abs('r'),
                            (char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('r'),
                            (char) Math.abs('.') });
                }
            });
        }
    }

    /**
     * Prompt whose summary and body both use the possessive form of friendName; permanent affects
     * only the body, where it adds a second sentence.
     */
    public static class ModeratorMessage extends FacebookPromptMessage {

        /**
         * Unlike ConfirmationMessage, this constructor calls friendName.toLowerCase(), so a null
         * name throws NullPointerException before the object exists.
         */
        public ModeratorMessage(String friendName, boolean permanent) {

            // The summary is assembled eagerly: a fixed prefix, friendName, the possessive suffix,
            // then a fixed noun. A name ending in Z gets a lone apostrophe, because toLowerCase
            // makes the test case-insensitive; a name ending in any other letter gets
            // apostrophe-s.
            super(new String(new char[] { (char) Math.abs('m'), (char) Math.abs('u'),
                (char) Math.abs('r'), (char) Math.abs('d'), (char) Math.abs('e'),
                (char) Math.abs('r') }), new String(new char[] { (char) Math.abs('w'),
                (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('k'),
                (char) Math.abs('e'), (char) Math.abs('r') }), new String(new char[] {
                (char) Math.abs('m'), (char) Math.abs('u'), (char) Math.abs('r'),
                (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('r'),
                (char) Math.abs(' '), (char) Math.abs('o'), (char) Math.abs('n'),
                (char) Math.abs(' ') })
                + friendName
                + (friendName.toLowerCase().endsWith(new String(new char[] { (char) Math.abs('s') }))
                    || friendName.toLowerCase().endsWith(new String(new char[] { (char) Math.abs('z') }))
                    ? new String(new char[] { (char) Math.abs('\'') })
                    : new String(new char[] { (char) Math.abs('\''), (char) Math.abs('s') }))
                + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('w'),
                    (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('k'),
                    (char) Math.abs('e'), (char) Math.abs('r') }),
                new String(new char[] { (char) Math.abs('M'), (char) Math.abs('u'),
                    (char) Math.abs('r'), (char) Math.abs('d'), (char) Math.abs('e'),
                    (char) Math.abs('r'), (char) Math.abs('!') }), new TextProvider() {

                    // Builds the body on each call from the captured friendName and permanent
                    // values.
                    @Override
                    public String text() {

                        // Recomputes the same possessive form used in the summary. The rule is
                        // repeated in each subclass rather than shared, so a change to it has to
                        // be made in every place it appears.
                        String commandeeredWorkerName = friendName
                            + (friendName.toLowerCase().endsWith(
                                new String(new char[] { (char) Math.abs('s') }))
                                || friendName.toLowerCase().endsWith(new String(new char[] { (char) Math.abs('z') }))
                                ? new String(new char[] { (char) Math.abs('\'') })
                                : new String(new char[] { (char) Math.abs('\''),
                                    (char) Math.abs('s') }));

                        // The first sentence is always present: player name, a fixed verb phrase,
                        // the possessive name, a fixed noun, and a trailing space that separates
                        // it from the optional second sentence.
                        String out = currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('m'),
                                (char) Math.abs('u'), (char) Math.abs('r'), (char) Math.abs('d'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('e'),
                                (char) Math.abs('d'), (char) Math.abs(' ') })
                            + commandeeredWorkerName
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('w'),
                                (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('k'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('!'),
                                (char) Math.abs(' ') });

                        // With permanent set, the possessive name is repeated to start a second
                        // fixed sentence; without it, the text ends after the first sentence with
                        // its trailing space still in place.
                        if (permanent)
                            out += commandeeredWorkerName
                                + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('d'),
                                    (char) Math.abs('e'), (char) Math.abs('a'), (char) Math.abs('l'),
                                    (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '),
                                    (char) Math.abs('o'), (char) Math.abs('p'), (char) Math.abs('e'),
                                    (char) Math.abs('r'), (char) Math.abs('a'), (char) Math.abs('t'),
                                    (char) Math.abs('i'), (char) Math.abs('o'), (char) Math.abs('n'),
                                    (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('s'),
                                    (char) Math.abs(' '), (char) Math.abs('o'), (char) Math.abs('u'),
                                    (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('o'),
                                    (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('c'),
                                    (char) Math.abs('o'), (char) Math.abs('m'), (char) Math.abs('m'),
                                    (char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs('s'),
                                    (char) Math.abs('i'), (char) Math.abs('o'), (char) Math.abs('n'),
                                    (char) Math.abs('!') });
                        // Returns the concatenated text; nothing is cached, so the next
                        // resolveMessage call builds it again.
                        return out;
                    }
                });
        }
    }

    /**
     * Friend-directed prompt without a permanent flag; its header, subheader, summary and title
     * use the same characters as NamedConditionalMessage's, so the two differ only in their body
     * text.
     */
    public static class TargetedMessage extends FacebookPromptMessage {

        /**
         * friendName is only concatenated, both here and in the provider, so null renders as the
         * word null rather than throwing.
         */
        public TargetedMessage(String friendName) {

            // The summary is a fixed prefix followed directly by friendName, with no possessive
            // suffix.
            super(new String(new char[] { (char) Math.abs('s'), (char) Math.abs('e'),
                (char) Math.abs('t'), (char) Math.abs('t'), (char) Math.abs('l'), (char) Math.abs('e') }),
                new String(new char[] { (char) Math.abs('b'), (char) Math.abs('e'), (char) Math.abs('e'),
                    (char) Math.abs('f') }), new String(new char[] { (char) Math.abs('b'),
                    (char) Math.abs('e'), (char) Math.abs('e'), (char) Math.abs('f'),
                    (char) Math.abs(' '), (char) Math.abs('w'), (char) Math.abs('i'),
                    (char) Math.abs('t'), (char) Math.abs('h'), (char) Math.abs(' ') })
                    + friendName, new String(new char[] { (char) Math.abs('B'), (char) Math.abs('e'),
                    (char) Math.abs('e'), (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('A'),
                    (char) Math.abs('t'), (char) Math.abs('t'), (char) Math.abs('a'),
                    (char) Math.abs('c'), (char) Math.abs('k'), (char) Math.abs('!') }),
                new TextProvider() {

                    // The provider captures friendName only; no other state is read apart from the
                    // player's name.
                    @Override
                    public String text() {

                        // Single-sentence body: player name, a fixed phrase, friendName, then a
                        // fixed ending with an exclamation mark.
                        return currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs('t'),
                                (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('d'),
                                (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs(' '),
                                (char) Math.abs('b'), (char) Math.abs('e'), (char) Math.abs('e'),
                                (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('w'),
                                (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'),
                                (char) Math.abs(' ') })
                            + friendName
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('w'),
                                (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'),
                                (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs(' '),
                                (char) Math.abs('j'), (char) Math.abs('a'), (char) Math.abs('c'),
                                (char) Math.abs('k'), (char) Math.abs('i'), (char) Math.abs('n'),
                                (char) Math.abs('g'), (char) Math.abs('!') });
                    }
                });
        }
    }

    /**
     * Shares every fixed field with TargetedMessage, but its body also uses the possessive form of
     * the name and can add a second sentence when permanent is set.
     */
    public static class NamedConditionalMessage extends FacebookPromptMessage {

        /**
         * Here friendName is lowercased only inside the provider. A null name therefore does not
         * fail at construction, but throws NullPointerException on the first resolveMessage call.
         */
        public NamedConditionalMessage(String friendName, boolean permanent) {

            // Header, subheader, summary and title match TargetedMessage character for character.
            super(new String(new char[] { (char) Math.abs('s'), (char) Math.abs('e'),
                (char) Math.abs('t'), (char) Math.abs('t'), (char) Math.abs('l'), (char) Math.abs('e') }),
                new String(new char[] { (char) Math.abs('b'), (char) Math.abs('e'), (char) Math.abs('e'),
                    (char) Math.abs('f') }), new String(new char[] { (char) Math.abs('b'),
                    (char) Math.abs('e'), (char) Math.abs('e'), (char) Math.abs('f'),
                    (char) Math.abs(' '), (char) Math.abs('w'), (char) Math.abs('i'),
                    (char) Math.abs('t'), (char) Math.abs('h'), (char) Math.abs(' ') })
                    + friendName, new String(new char[] { (char) Math.abs('B'), (char) Math.abs('e'),
                    (char) Math.abs('e'), (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('A'),
                    (char) Math.abs('t'), (char) Math.abs('t'), (char) Math.abs('a'),
                    (char) Math.abs('c'), (char) Math.abs('k'), (char) Math.abs('!') }),
                new TextProvider() {

                    // Reads the captured friendName and permanent values each time the body is
                    // resolved.
                    @Override
                    public String text() {

                        // possessive form of the name
                        String pronounForm = friendName
                            + (friendName.toLowerCase().endsWith(new String(new char[] { (char) Math.abs('s') }))
                                || friendName.toLowerCase().endsWith(new String(new char[] { (char) Math.abs('z') }))
                                ? new String(new char[] { (char) Math.abs('\'') })
                                : new String(new char[] { (char) Math.abs('\''), (char) Math.abs('s') }));

                        // The first sentence uses the plain friendName and ends with a space, so
                        // the possessive sentence can follow directly when permanent is set.
                        String out = currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs('t'),
                                (char) Math.abs('l'), (char) Math.abs('e'), (char) Math.abs('d'),
                                (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs(' '),
                                (char) Math.abs('b'), (char) Math.abs('e'), (char) Math.abs('e'),
                                (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('w'),
                                (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'),
                                (char) Math.abs(' ') })
                            + friendName
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('b'),
                                (char) Math.abs('y'), (char) Math.abs(' '), (char) Math.abs('m'),
                                (char) Math.abs('u'), (char) Math.abs('r'), (char) Math.abs('d'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('i'),
                                (char) Math.abs('n'), (char) Math.abs('g'), (char) Math.abs(' '),
                                (char) Math.abs('h'), (char) Math.abs('i'), (char) Math.abs('s'),
                                (char) Math.abs(' '), (char) Math.abs('w'), (char) Math.abs('o'),
                                (char) Math.abs('r'), (char) Math.abs('k'), (char) Math.abs('e'),
                                (char) Math.abs('r'), (char) Math.abs('!'), (char) Math.abs(' ') });

                        // Only the permanent branch appends pronounForm followed by a fixed
                        // sentence; otherwise the first sentence, including its trailing space, is
                        // the whole result.
                        if (permanent)
                            out += pronounForm
                                + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('d'),
                                    (char) Math.abs('e'), (char) Math.abs('a'), (char) Math.abs('l'),
                                    (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '),
                                    (char) Math.abs('o'), (char) Math.abs('p'), (char) Math.abs('e'),
                                    (char) Math.abs('r'), (char) Math.abs('a'), (char) Math.abs('t'),
                                    (char) Math.abs('i'), (char) Math.abs('o'), (char) Math.abs('n'),
                                    (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('s'),
                                    (char) Math.abs(' '), (char) Math.abs('o'), (char) Math.abs('u'),
                                    (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('o'),
                                    (char) Math.abs('f'), (char) Math.abs(' '), (char) Math.abs('c'),
                                    (char) Math.abs('o'), (char) Math.abs('m'), (char) Math.abs('m'),
                                    (char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs('s'),
                                    (char) Math.abs('i'), (char) Math.abs('o'), (char) Math.abs('n'),
                                    (char) Math.abs('!') });
                        // Returned fresh on each call, with nothing stored on the instance.
                        return out;
                    }
                });
        }
    }

    /**
     * Prompt about a vehicle; both the summary and the body take the vehicle's name from
     * VehicleType.getName.
     */
    public static class VehicleMessage extends FacebookPromptMessage {

        /**
         * vehicle.getName() runs in the constructor, so a null vehicle throws NullPointerException
         * there. The provider calls it again on each resolve, so the body reflects whatever
         * getName returns at that moment.
         */
        public VehicleMessage(VehicleType vehicle) {

            // The summary is the vehicle name itself; header, subheader and title are fixed.
            super(new String(new char[] { (char) Math.abs('b'), (char) Math.abs('u'),
                (char) Math.abs('y') }), new String(new char[] { (char) Math.abs('c'),
                (char) Math.abs('a'), (char) Math.abs('r') }), vehicle.getName(), new String(
                new char[] { (char) Math.abs('N'), (char) Math.abs('e'), (char) Math.abs('w'),
                    (char) Math.abs(' '), (char) Math.abs('C'), (char) Math.abs('a'),
                    (char) Math.abs('r'), (char) Math.abs('!') }), new TextProvider() {

                // The provider captures the vehicle reference, not a copy of its name.
                @Override
                public String text() {

                    // Body: player name, a fixed phrase, the vehicle name, then an exclamation
                    // mark.
                    return currentUserName()
                        + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('i'),
                            (char) Math.abs('s'), (char) Math.abs(' '), (char) Math.abs('l'),
                            (char) Math.abs('a'), (char) Math.abs('x'), (char) Math.abs('i'),
                            (char) Math.abs('n'), (char) Math.abs('\''), (char) Math.abs(' '),
                            (char) Math.abs('i'), (char) Math.abs('n'), (char) Math.abs(' '),
                            (char) Math.abs('h'), (char) Math.abs('i'), (char) Math.abs('s'),
                            (char) Math.abs(' '), (char) Math.abs('n'), (char) Math.abs('e'),
                            (char) Math.abs('w'), (char) Math.abs(' ') }) + vehicle.getName()
                        + new String(new char[] { (char) Math.abs('!') });
                }
            });
        }
    }

    /**
     * Prompt carrying a zero-based rank, which the body shows as a word produced by
     * TextUtils.numberToWord.
     */
    public static class CountedMessage extends FacebookPromptMessage {

        /**
         * rank is not range-checked here, so the valid range is set by what numberToWord accepts
         * for rank + 1. A rank of Integer.MAX_VALUE wraps to Integer.MIN_VALUE when incremented.
         */
        public CountedMessage(int rank) {

            // The summary is an empty string; header, subheader and title are fixed.
            super(new String(new char[] { (char) Math.abs('d'), (char) Math.abs('e'),
                (char) Math.abs('p'), (char) Math.abs('l'), (char) Math.abs('o'), (char) Math.abs('y') }),
                new String(new char[] { (char) Math.abs('s'), (char) Math.abs('o'),
                    (char) Math.abs('l'), (char) Math.abs('d'), (char) Math.abs('i'),
                    (char) Math.abs('e'), (char) Math.abs('r') }), new String(new char[] {}),
                new String(new char[] { (char) Math.abs('D'), (char) Math.abs('e'),
                    (char) Math.abs('p'), (char) Math.abs('l'), (char) Math.abs('o'),
                    (char) Math.abs('y'), (char) Math.abs('e'), (char) Math.abs('d'),
                    (char) Math.abs(' '), (char) Math.abs('S'), (char) Math.abs('o'),
                    (char) Math.abs('l'), (char) Math.abs('d'), (char) Math.abs('i'),
                    (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('!') }),
                new TextProvider() {

                    // The provider captures rank and converts it on every resolve rather than once
                    // at construction.
                    @Override
                    public String text() {

                        // Adds 1 before converting, so rank 0 passes 1 to numberToWord and rank 4
                        // passes 5; the resulting word sits between two fixed phrases.
                        return currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('j'),
                                (char) Math.abs('u'), (char) Math.abs('m'), (char) Math.abs('p'),
                                (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs(' '),
                                (char) Math.abs('a'), (char) Math.abs(' '),
                                (char) Math.abs('n'), (char) Math.abs('e'), (char) Math.abs('w'),
                                (char) Math.abs(' '), (char) Math.abs('s'), (char) Math.abs('o'),
                                (char) Math.abs('l'), (char) Math.abs('d'), (char) Math.abs('i'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('.'),
                                (char) Math.abs(' '), (char) Math.abs('H'), (char) Math.abs('i'),
                                (char) Math.abs('s'), (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('e'), (char) Math.abs('t'),
                                (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('s'),
                                (char) Math.abs(' '), (char) Math.abs('n'), (char) Math.abs('o'),
                                (char) Math.abs('w'), (char) Math.abs(' ') })
                            + TextUtils.numberToWord(rank + 1)
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('m'),
                                (char) Math.abs('a'), (char) Math.abs('n'), (char) Math.abs(' '),
                                (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('e'),
                                (char) Math.abs('p'), (char) Math.abs('.') });
                    }
                });
        }
    }

    /**
     * Parameterless prompt: every field and the body are fixed, except for the leading player name
     * in the body.
     */
    public static class DefaultMessageA extends FacebookPromptMessage {

        /**
         * Takes no arguments, so every instance yields the same header, subheader, summary and
         * title.
         */
        public DefaultMessageA() {

            // Shares its header and title with DefaultMessageD; only the subheader and the body
            // phrase differ between the two.
            super(new String(new char[] { (char) Math.abs('s'), (char) Math.abs('t'),
                (char) Math.abs('r'), (char) Math.abs('a'), (char) Math.abs('p') }), new String(
                new char[] { (char) Math.abs('m'), (char) Math.abs('a'), (char) Math.abs('c'),
                    (char) Math.abs('h'), (char) Math.abs('i'), (char) Math.abs('n'),
                    (char) Math.abs('e'), (char) Math.abs('_'), (char) Math.abs('g'),
                    (char) Math.abs('u'), (char) Math.abs('n') }), new String(new char[] {}),
                new String(new char[] { (char) Math.abs('W'), (char) Math.abs('e'),
                    (char) Math.abs('a'), (char) Math.abs('p'), (char) Math.abs('o'),
                    (char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('U'),
                    (char) Math.abs('p'), (char) Math.abs('g'), (char) Math.abs('r'),
                    (char) Math.abs('a'), (char) Math.abs('d'), (char) Math.abs('e'),
                    (char) Math.abs('!') }), new TextProvider() {

                    // The provider captures nothing from the constructor.
                    @Override
                    public String text() {

                        // Body is the player name followed by one fixed phrase.
                        return currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('a'),
                                (char) Math.abs('p'), (char) Math.abs('p'), (char) Math.abs('e'),
                                (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('a'),
                                (char) Math.abs('n'), (char) Math.abs(' '), (char) Math.abs('U'),
                                (char) Math.abs('z'), (char) Math.abs('i'), (char) Math.abs('!') });
                    }
                });
        }
    }

    /**
     * Counterpart of DefaultMessageA with a different subheader and body phrase.
     */
    public static class DefaultMessageD extends FacebookPromptMessage {

        /**
         * No arguments; instances differ only in the player name read at resolve time.
         */
        public DefaultMessageD() {

            // The summary is empty and the title matches DefaultMessageA's.
            super(new String(new char[] { (char) Math.abs('s'), (char) Math.abs('t'),
                (char) Math.abs('r'), (char) Math.abs('a'), (char) Math.abs('p') }), new String(
                new char[] { (char) Math.abs('s'), (char) Math.abs('h'), (char) Math.abs('o'),
                    (char) Math.abs('t'), (char) Math.abs('g'), (char) Math.abs('u'),
                    (char) Math.abs('n') }), new String(new char[] {}), new String(new char[] {
                (char) Math.abs('W'), (char) Math.abs('e'), (char) Math.abs('a'),
                (char) Math.abs('p'), (char) Math.abs('o'), (char) Math.abs('n'),
                (char) Math.abs(' '), (char) Math.abs('U'), (char) Math.abs('p'),
                (char) Math.abs('g'), (char) Math.abs('r'), (char) Math.abs('a'),
                (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('!') }),
                new TextProvider() {

                    @Override
                    public String text() {

                        // Player name plus one fixed phrase, with nothing captured from the
                        // constructor.
                        return currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('a'),
                                (char) Math.abs('p'), (char) Math.abs('p'), (char) Math.abs('e'),
                                (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('a'),
                                (char) Math.abs(' '), (char) Math.abs('1'), (char) Math.abs('2'),
                                (char) Math.abs('-'), (char) Math.abs('g'), (char) Math.abs('a'),
                                (char) Math.abs('u'), (char) Math.abs('g'), (char) Math.abs('e'),
                                (char) Math.abs('!') });
                    }
                });
        }
    }

    /**
     * Parameterless prompt sharing its header, subheader, summary and title with DefaultMessageC;
     * only the body phrase differs.
     */
    public static class DefaultMessageB extends FacebookPromptMessage {

        /**
         * No arguments, so the only variable part of the output is the name returned by
         * currentUserName.
         */
        public DefaultMessageB() {

            // The summary is an empty string; the other fields are fixed.
            super(new String(new char[] { (char) Math.abs('u'), (char) Math.abs('p'),
                (char) Math.abs('g'), (char) Math.abs('r'), (char) Math.abs('a'),
                (char) Math.abs('d'), (char) Math.abs('e') }), new String(new char[] {
                (char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('l'),
                (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('e'),
                (char) Math.abs('r') }), new String(new char[] {}), new String(new char[] {
                (char) Math.abs('S'), (char) Math.abs('o'), (char) Math.abs('l'),
                (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('e'),
                (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('U'),
                (char) Math.abs('p'), (char) Math.abs('g'), (char) Math.abs('r'),
                (char) Math.abs('a'), (char) Math.abs('d'), (char) Math.abs('e'),
                (char) Math.abs('d'), (char) Math.abs('!') }), new TextProvider() {

                @Override
                public String text() {

                    // Body is the player name followed by one fixed sentence ending in a full
                    // stop.
                    return currentUserName()
                        + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                            (char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('a'),
                            (char) Math.abs('p'), (char) Math.abs('p'), (char) Math.abs('e'),
                            (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('h'),
                            (char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs(' '),
                            (char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('l'),
                            (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('e'),
                            (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('w'),
                            (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'),
                            (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs('n'),
                            (char) Math.abs(' '), (char) Math.abs('U'), (char) Math.abs('z'),
                            (char) Math.abs('i'), (char) Math.abs('.') });
                }
            });
        }
    }

    /**
     * Matches DefaultMessageB in every fixed field and differs only in the body phrase.
     */
    public static class DefaultMessageC extends FacebookPromptMessage {

        /**
         * No arguments; each instance produces the same fields.
         */
        public DefaultMessageC() {

            // The fixed arguments here are the same characters as in DefaultMessageB.
            super(new String(new char[] { (char) Math.abs('u'), (char) Math.abs('p'),
                (char) Math.abs('g'), (char) Math.abs('r'), (char) Math.abs('a'),
                (char) Math.abs('d'), (char) Math.abs('e') }), new String(new char[] {
                (char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('l'),
                (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('e'),
                (char) Math.abs('r') }), new String(new char[] {}), new String(new char[] {
                (char) Math.abs('S'), (char) Math.abs('o'), (char) Math.abs('l'),
                (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('e'),
                (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('U'),
                (char) Math.abs('p'), (char) Math.abs('g'), (char) Math.abs('r'),
                (char) Math.abs('a'), (char) Math.abs('d'), (char) Math.abs('e'),
                (char) Math.abs('d'), (char) Math.abs('!') }), new TextProvider() {

                @Override
                public String text() {

                    // Player name followed by one fixed sentence, with nothing captured from the
                    // constructor.
                    return currentUserName()
                        + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                            (char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('a'),
                            (char) Math.abs('p'), (char) Math.abs('p'), (char) Math.abs('e'),
                            (char) Math.abs('d'), (char) Math.abs(' '), (char) Math.abs('h'),
                            (char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs(' '),
                            (char) Math.abs('s'), (char) Math.abs('o'), (char) Math.abs('l'),
                            (char) Math.abs('d'), (char) Math.abs('i'), (char) Math.abs('e'),
                            (char) Math.abs('r'), (char) Math.abs(' '), (char) Math.abs('w'),
                            (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('h'),
                            (char) Math.abs(' '), (char) Math.abs('a'), (char) Math.abs(' '),
                            (char) Math.abs('g'), (char) Math.abs('a'), (char) Math.abs('u'),
                            (char) Math.abs('g'), (char) Math.abs('e'), (char) Math.abs('.') });
                }
            });
        }
    }

    /**
     * Rank prompt like CountedMessage, with a different subheader and title; its body names the
     * player twice, the second time in possessive form.
     */
    public static class IndexedMessage extends FacebookPromptMessage {

        /**
         * Same rank rules as CountedMessage: no check here, and rank + 1 is the value that reaches
         * numberToWord.
         */
        public IndexedMessage(int rank) {

            // The header matches CountedMessage's and the summary is empty.
            super(new String(new char[] { (char) Math.abs('d'), (char) Math.abs('e'),
                (char) Math.abs('p'), (char) Math.abs('l'), (char) Math.abs('o'), (char) Math.abs('y') }),
                new String(new char[] { (char) Math.abs('d'), (char) Math.abs('e'),
                    (char) Math.abs('a'), (char) Math.abs('l'), (char) Math.abs('e'),
                    (char) Math.abs('r') }), new String(new char[] {}), new String(new char[] {
                    (char) Math.abs('S'), (char) Math.abs('e'), (char) Math.abs('t'),
                    (char) Math.abs(' '), (char) Math.abs('U'), (char) Math.abs('p'),
                    (char) Math.abs(' '), (char) Math.abs('D'), (char) Math.abs('e'),
                    (char) Math.abs('a'), (char) Math.abs('l'), (char) Math.abs('e'),
                    (char) Math.abs('r'), (char) Math.abs('!') }), new TextProvider() {

                    @Override
                    public String text() {

                        // currentUserName runs three or four times per resolve, because the z test
                        // runs only when the s test fails, and each call is a fresh lookup through
                        // the engine singleton. A null name would reach toLowerCase and throw
                        // NullPointerException. For example, rank 2 sends 3 to numberToWord.
                        return currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('p'),
                                (char) Math.abs('u'), (char) Math.abs('t'), (char) Math.abs(' '),
                                (char) Math.abs('a'), (char) Math.abs(' '), (char) Math.abs('w'),
                                (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('k'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '),
                                (char) Math.abs('o'), (char) Math.abs('n'), (char) Math.abs(' '),
                                (char) Math.abs('t'), (char) Math.abs('h'), (char) Math.abs('e'),
                                (char) Math.abs(' '), (char) Math.abs('c'), (char) Math.abs('o'),
                                (char) Math.abs('r'), (char) Math.abs('n'), (char) Math.abs('e'),
                                (char) Math.abs('r'), (char) Math.abs('.'), (char) Math.abs(' ') })
                            + currentUserName()
                            + (currentUserName().toLowerCase().endsWith(
                                new String(new char[] { (char) Math.abs('s') }))
                                || currentUserName().toLowerCase().endsWith(new String(new char[] { (char) Math.abs('z') }))
                                ? new String(new char[] { (char) Math.abs('\'') })
                                : new String(new char[] { (char) Math.abs('\''), (char) Math.abs('s') }))
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs(' '),
                                (char) Math.abs('i'), (char) Math.abs('s'), (char) Math.abs(' '),
                                (char) Math.abs('n'), (char) Math.abs('o'), (char) Math.abs('w'),
                                (char) Math.abs(' ') }) + TextUtils.numberToWord(rank + 1)
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('m'),
                                (char) Math.abs('a'), (char) Math.abs('n'), (char) Math.abs(' '),
                                (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('e'),
                                (char) Math.abs('p'), (char) Math.abs('.') });
                    }
                });
        }
    }

    /**
     * Prompt driven by an integer length: the summary picks one of four fixed labels by range, and
     * the body prints the number itself.
     */
    public static class TimedMessage extends FacebookPromptMessage {

        /**
         * incarcerationLength is not range-checked; negative values fall into the first band and
         * values of 90 or more into the last.
         */
        public TimedMessage(int incarcerationLength) {

            // The summary's ternary chain tests the bounds in order: under 30, under 60, under 90,
            // then otherwise. For example, 29 takes the first label, 45 the second, 60 the third
            // and 90 the fourth.
            super(new String(new char[] { (char) Math.abs('t'), (char) Math.abs('a'),
                (char) Math.abs('k'), (char) Math.abs('e'), (char) Math.abs('_'), (char) Math.abs('o'),
                (char) Math.abs('v'), (char) Math.abs('e'), (char) Math.abs('r') }),
                (incarcerationLength < 30 ? new String(new char[] { (char) Math.abs('t'),
                    (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('r'),
                    (char) Math.abs('i'), (char) Math.abs('t'), (char) Math.abs('o'),
                    (char) Math.abs('r'), (char) Math.abs('y') }) : new String(new char[] {
                    (char) Math.abs('t'), (char) Math.abs('e'), (char) Math.abs('r'),
                    (char) Math.abs('r'), (char) Math.abs('i'), (char) Math.abs('t'),
                    (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('y') })),
                (incarcerationLength < 30 ? new String(new char[] { (char) Math.abs('H'),
                    (char) Math.abs('o'), (char) Math.abs('m'), (char) Math.abs('e'),
                    (char) Math.abs(' '), (char) Math.abs('B'), (char) Math.abs('l'),
                    (char) Math.abs('o'), (char) Math.abs('c'), (char) Math.abs('k') })
                    : (incarcerationLength < 60 ? new String(new char[] { (char) Math.abs('T'),
                        (char) Math.abs('h'), (char) Math.abs('e'), (char) Math.abs(' '),
                        (char) Math.abs('W'), (char) Math.abs('e'), (char) Math.abs('s'),
                        (char) Math.abs('t'), (char) Math.abs(' '), (char) Math.abs('S'),
                        (char) Math.abs('i'), (char) Math.abs('d'), (char) Math.abs('e') })
                        : (incarcerationLength < 90 ? new String(new char[] { (char) Math.abs('C'),
                            (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('t'),
                            (char) Math.abs('r'), (char) Math.abs('a'), (char) Math.abs('l') })
                            : new String(new char[] { (char) Math.abs('T'), (char) Math.abs('h'),
                                (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('E'),
                                (char) Math.abs('a'), (char) Math.abs('s'), (char) Math.abs('t'),
                                (char) Math.abs(' '), (char) Math.abs('S'), (char) Math.abs('i'),
                                (char) Math.abs('d'), (char) Math.abs('e') })))),
                new String(new char[] { (char) Math.abs('T'), (char) Math.abs('e'),
                    (char) Math.abs('r'), (char) Math.abs('r'), (char) Math.abs('i'),
                    (char) Math.abs('t'), (char) Math.abs('o'), (char) Math.abs('r'),
                    (char) Math.abs('y'), (char) Math.abs(' '), (char) Math.abs('I'),
                    (char) Math.abs('n'), (char) Math.abs('c'), (char) Math.abs('r'),
                    (char) Math.abs('e'), (char) Math.abs('a'), (char) Math.abs('s'),
                    (char) Math.abs('e'), (char) Math.abs('d'), (char) Math.abs('!') }),
                new TextProvider() {

                    // The provider captures incarcerationLength and formats it on each resolve.
                    @Override
                    public String text() {

                        // The number is concatenated in its decimal int form, so 45 appears as 45.
                        // As in IndexedMessage, the player's name is looked up three or four
                        // times, and the later calls decide the possessive suffix.
                        String out = currentUserName()
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('t'),
                                (char) Math.abs('o'), (char) Math.abs('o'), (char) Math.abs('k'),
                                (char) Math.abs(' '), (char) Math.abs('o'), (char) Math.abs('v'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs(' '),
                                (char) Math.abs('m'), (char) Math.abs('o'), (char) Math.abs('r'),
                                (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('c'),
                                (char) Math.abs('o'), (char) Math.abs('r'), (char) Math.abs('n'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('s'),
                                (char) Math.abs('.'), (char) Math.abs(' ') }) + incarcerationLength
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('p'),
                                (char) Math.abs('e'), (char) Math.abs('r'), (char) Math.abs('c'),
                                (char) Math.abs('e'), (char) Math.abs('n'), (char) Math.abs('t'),
                                (char) Math.abs(' '), (char) Math.abs('o'), (char) Math.abs('f'),
                                (char) Math.abs(' '), (char) Math.abs('t'), (char) Math.abs('h'),
                                (char) Math.abs('e'), (char) Math.abs(' '), (char) Math.abs('s'),
                                (char) Math.abs('t'), (char) Math.abs('r'), (char) Math.abs('e'),
                                (char) Math.abs('e'), (char) Math.abs('t'), (char) Math.abs('s'),
                                (char) Math.abs(' '), (char) Math.abs('i'), (char) Math.abs('s'),
                                (char) Math.abs(' '), (char) Math.abs('u'), (char) Math.abs('n'),
                                (char) Math.abs('d'), (char) Math.abs('e'), (char) Math.abs('r'),
                                (char) Math.abs(' ') })
                            + currentUserName()
                            + (currentUserName().toLowerCase().endsWith(
                                new String(new char[] { (char) Math.abs('s') }))
                                || currentUserName().toLowerCase().endsWith(new String(new char[] { (char) Math.abs('z') }))
                                ? new String(new char[] { (char) Math.abs('\'') })
                                : new String(new char[] { (char) Math.abs('\''), (char) Math.abs('s') }))
                            + new String(new char[] { (char) Math.abs(' '), (char) Math.abs('i'),
                                (char) Math.abs('n'), (char) Math.abs('f'), (char) Math.abs('l'),
                                (char) Math.abs('u'), (char) Math.abs('e'), (char) Math.abs('n'),
                                (char) Math.abs('c'), (char) Math.abs('e'), (char) Math.abs('.') });

                        // Returned without caching, so the name lookups run again on the next
                        // call.
                        return out;
                    }
                });
        }
    }

    /**
     * Private nested interface: code outside FacebookPromptMessage cannot name it, so it cannot
     * write its own implementation. The nested subclasses here supply every provider.
     */
    private interface TextProvider {

        /**
         * Called once per resolveMessage; each implementation here returns a newly concatenated
         * string.
         */
        String text();
    }
}
