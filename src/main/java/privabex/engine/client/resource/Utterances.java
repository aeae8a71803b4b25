/*
 * Holds fixed banks of dialogue templates and turns a randomly chosen template into finished text.
 * The pick methods choose one entry uniformly from an array, or from the array a map holds for a
 * PropertyType.PropertyLevel. They pass it to expandTemplate, which resolves square-bracket pairs
 * first, then curly-brace choices, then $-placeholders drawn from the term arrays. The gang
 * greeting, dealer intro and gang line builders first splice a caller-supplied name into a
 * template and then run the same expansion. Which side of each bracket pair is used comes from
 * isEnabled, reached through the static instance, while pickRandomPair expands both ways and
 * returns both.
 */
package privabex.engine.client.resource;

import java.util.HashMap;
import java.util.Map;

import privabex.engine.client.MapScreen;
import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.PropertyType;
import privabex.engine.client.util.TextUtils;

public class Utterances {

	/**
	 * The only instance; it exists so the static methods can call the instance method isEnabled,
	 * which supplies the bracket-side flag to expandTemplate.
	 */
	private static Utterances instance = new Utterances();

    /**
     * Each "{, yo|$blank}" group yields either ", yo" or nothing, because $blank is stripped from
     * whichever option is chosen. Every $titulationNegativeAndNeutral in a line becomes one term
     * drawn from allTerms.
     */
    public static String[] taunts = new String[] {
        "Look at you now{, yo|$blank}.",
        "Look at you now, $titulationNegativeAndNeutral!",
        "That's how we do, $titulationNegativeAndNeutral!",
        "It's like that, $titulationNegativeAndNeutral!",
        "You played yourself, $titulationNegativeAndNeutral!",
        "You soft{, yo|$blank}.",
        "Cold kickin' ass!",
        "You slippin', $titulationNegativeAndNeutral!",
        "You should have known, $titulationNegativeAndNeutral!",
        "[We don't play that shit.|We don't play like that.]",
        "Believe that, $titulationNegativeAndNeutral!",
        "$titulationNegativeAndNeutral gots to recognize!",
        "{Best r|Better r|R}ecognize, $titulationNegativeAndNeutral{!|.}",
        "$titulationNegativeAndNeutral had to pay.",
        "You {illin'|trippin'|buggin'}, $titulationNegativeAndNeutral!",
        "It's all in the game{, yo|$blank}!",
        "What's up about that, $titulationNegativeAndNeutral?",
        "Cold took $titulationNegativeAndNeutral out{, yo|$blank}!",
        "$titulationNegativeAndNeutral actin' a fool{, yo.|$blank!}",
        "That's what's up, $titulationNegativeAndNeutral.",
        "What you know about that, $titulationNegativeAndNeutral?",
        "What's up now, $titulationNegativeAndNeutral?",
        "That's what's up, $titulationNegativeAndNeutral{!|.}",
        "You already know, $titulationNegativeAndNeutral{!|.}",
        "He dead!",
        "Feel that, $titulationNegativeAndNeutral!",
        "Check yo'self, $titulationNegativeAndNeutral!",
        "Check yo'self!",
        "Check yo'self.",
        "Yeah!",
        "Boo ya!",
        "Tight!",
        "I thought you knew, $titulationNegativeAndNeutral!",
        "Now you know, $titulationNegativeAndNeutral.",
        "Don't come around here no mo', $titulationNegativeAndNeutral!",
        "How you like me now, $titulationNegativeAndNeutral?",
        "Get [the fuck outta|outta] Dodge City, $titulationNegativeAndNeutral!",
        "How you like me now, fool?",
        "Business never personal, $titulationNegativeAndNeutral.",
        "$titulationNegativeAndNeutral {gots to|best} come correct!",
        "Die, [motherfucker|fool]!",
        "Know this, $titulationNegativeAndNeutral.",
        "[Fuck you,|That's what's up,] $titulationNegativeAndNeutral!",
        "Fastest gun in the West, $titulationNegativeAndNeutral.",
        "[Fuck|Mess] around and get {capped|shot|smoked|dead}, $titulationNegativeAndNeutral."
    };

    /**
     * Uses $policeTitulation, so every term comes from policeTerms; some of those terms are
     * themselves bracket pairs and depend on the bracket flag.
     */
    public static String[] copTaunts = new String[] {
        "Look at you now, $policeTitulation!",
        "Crime doesn't pay!",
        "Eat dirt, $policeTitulation!",
        "Game over, $policeTitulation!",
        "Tag him and bag him{!|.}",
        "{Don't|Never} {mess|EVER mess} with {the police|five-O|the law}, $policeTitulation!",
        "Another one bites the dust{!|.}",
        "All in a days work{!|.}",
        "Justice is served{!|.}",
        "One less [nigger|problem] on the street{!|.}",
        "Just another day at the office{!|.}",
        "{Score|Bagged another} one for {the good guys|the police|five-O|the law|justice}{!|.}",
        "Yee-haw!"
    };

    /**
     * Several entries repeat lines in threats and taunts; since picking is uniform per entry, a
     * line listed in more than one bank is only more likely within each bank, not across them.
     */
    public static String[] dismissals = new String[] {
        "Keep walking $titulationNegativeAndNeutral.",
        "Yo, keep walking $titulationNegativeAndNeutral.",
        "Back [the fuck off|off] $titulationNegativeAndNeutral.",
        "{Yo back|Back} [the fuck up|up] $titulationNegativeAndNeutral.",
        "{Yo, get|Get} [the fuck outta here|outta here], $titulationNegativeAndNeutral!",
        "Ain't nuttin' for you around here, $titulationNegativeAndNeutral.",
        "Do something, $titulationNegativeAndNeutral!",
        "$titulationNegativeAndNeutral, {I'll|I'm gonna|I'm 'bout to} [kick your ass|take you out]!",
        "$titulationNegativeAndNeutral, {I'll|I'm gonna|I'm 'bout to} [fuck|mess] you up{!|.}",
        "$titulationNegativeAndNeutral, {I'll|I'm gonna|I'm 'bout to} lay you out{!|.}",
        "I'll [fuck|mess] you up, yo{!|.}",
        "I'll {wet you up|lay you out|knock you out} $titulationNegativeAndNeutral!",
        "I'm [gonna|'bout to] [wreck your shit|lay you out], $titulationNegativeAndNeutral{!|.}",
        "[Fuck|What] you looking at, $titulationNegativeAndNeutral?",
        "[Fuck|What] you {want|on}, [nigga|fool]?",
        "[Fuck|What] you gon' do, $titulationNegativeAndNeutral?",
        "Watch {your|yo} step, $titulationNegativeAndNeutral{!|.}",
        "{Better bounce|Best bounce|Bounce}{ on outta here|}, $titulationNegativeAndNeutral.",
        "You already know, $titulationNegativeAndNeutral{!|.}",
        "{You|Y'all} don't want this smoke, $titulationNegativeAndNeutral{!|.}"
    };

    /**
     * A single template with six brace options. expandTemplate rounds random*5, so "'Sup" and
     * "Bless up" each come out about 10% of the time and the four middle options about 20% each.
     */
    public static String[] greetings = new String[] {
        "{'Sup|What's up|What's good|What up|What you need|Bless up} $titulationNeutral."
    };

    /**
     * Only $policeTitulation appears here, so these lines never draw from allTerms or
     * familiarTerms.
     */
    public static String[] copDismissals = new String[] {
        "{Move|Move it|Move it or lose it}, $policeTitulation{!|.}",
        "Keep walking $policeTitulation{!|.}",
        "Move along, $policeTitulation{!|.}",
        "I'm watching you, $policeTitulation{!|.}",
        "Watch your step, $policeTitulation{!|.}",
        "Get out of here, $policeTitulation{!|.}",
        "What are you looking at, $policeTitulation?",
        "[Fuck off|Get lost], $policeTitulation{!|.}",
        "Don't make me [kick your ass|mess you up], $policeTitulation{!|.}",
        "Stay in school.",
        "Say no to drugs."
    };

    /**
     * Each line that has a placeholder gets one term for all its occurrences, since expandTemplate
     * replaces every occurrence at once.
     */
    public static String[] threats = new String[] {
        "Do something, $titulationNegativeAndNeutral!",
        "$titulationNegativeAndNeutral, {I'll|I'm gonna|I'm 'bout to} [kick your ass|take you out]!",
        "$titulationNegativeAndNeutral, {I'll|I'm gonna|I'm 'bout to} [fuck|mess] you up{!|.}",
        "$titulationNegativeAndNeutral, {I'll|I'm gonna|I'm 'bout to} lay you out{!|.}",
        "I'll [fuck|mess] you up, yo{!|.}",
        "I'll {wet you up|lay you out} $titulationNegativeAndNeutral!",
        "I'm [gonna|'bout to] [wreck your shit|lay you out], $titulationNegativeAndNeutral{!|.}",
        "[Fuck|What] you looking at, $titulationNegativeAndNeutral?",
        "{Better bounce|Best bounce|Bounce}, $titulationNegativeAndNeutral.",
        "{Yo look|Look} the other way, $titulationNegativeAndNeutral!",
        "{Yo you know|Know} who I am, $titulationNegativeAndNeutral?",
        "Walk away, $titulationNegativeAndNeutral{!|.}",
        "[Fuck|What] you {gon'|gonna} do, $titulationNegativeAndNeutral?",
        "You in the wrong hood, $titulationNegativeAndNeutral{!|.}",
        "I think you lost, $titulationNegativeAndNeutral{!|.}",
        "Don't be here when I be back, $titulationNegativeAndNeutral.",
        "I be {back|comin' 'round} later, $titulationNegativeAndNeutral.",
        "Get [the fuck |]outta here, $titulationNegativeAndNeutral."
    };

    /**
     * Lines with a bracket pair change wording depending on the bracket flag; lines with only
     * braces vary the same way in both modes.
     */
    public static String[] exclamations = new String[] {
        "I\'ll be damn!",
        "God damn!",
        "Yo, what?",
        "You done [fucked|messed] up now $titulationNegativeAndNeutral!",
        "You want some, $titulationNegativeAndNeutral?",
        "Let's do this $titulationNegativeAndNeutral!",
        "Bring it, $titulationNegativeAndNeutral!",
        "I'll take you out, $titulationNegativeAndNeutral!",
        "I'll make you love me, $titulationNegativeAndNeutral!",
        "Break yo'self fool!",
        "Break yo'self $titulationNegativeAndNeutral!",
        "It's on now, $titulationNegativeAndNeutral!",
        "You're mine now, $titulationNegativeAndNeutral!",
        "Yo, it's on now $titulationNegativeAndNeutral!",
        "Let's go, $titulationNegativeAndNeutral!",
        "Die, [motherfucker|fool]!",
        "Watch me {shoot|blast|cap|wax|smoke|drop|got|gat} this [motherfucker|fool]!",
        "Watch me {shoot|blast|cap|wax|smoke|drop|got|gat} this [nigga|punk]!",
        "Watch me lay this [nigga|punk] out!",
        "I'm'a {blast|cap|wax|smoke|drop} [your ass|you], [nigga|fool]!",
        "I'm'a {blast|cap|wax|smoke|drop} [your ass|you], [motherfucker|fool]!",
        "Gots to get got!",
        "I'm 'a [fuck|mess] you up, yo!",
        "Oh, no you didn't!",
        "Son of a[ bitch!|...]"
    };

    /**
     * A leading empty option such as "{|, $policeTitulation}" survives String.split, so it is
     * picked about half the time and the line then ends without any term.
     */
    public static String[] policeCommands = new String[] {
        "Freeze{|, $policeTitulation}!",
        "Don't move{|, $policeTitulation}!",
        "Hold it right there{|, $policeTitulation}!",
        "Hands {in the air|up}{|, $policeTitulation}!",
        "Show me your hands{|, $policeTitulation}!",
        "You're under arrest!"
    };

    /**
     * Shares several lines with groupTerritoryWarnings and robberyDemands; editing one copy leaves
     * the others unchanged.
     */
    public static String[] territoryWarnings = new String[] {
        "Get [the fuck |]off my {block|street|spot|corner|property}, $titulationNegativeAndNeutral!",
        "This my {block|street|spot|corner}, $titulationNegativeAndNeutral!",
        "This a jack move, $titulationNegativeAndNeutral!",
        "You in the wrong hood, $titulationNegativeAndNeutral!",
        "It's all in the game{, yo|$blank}!",
        "{Yo |$blank}I need this {spot|corner}{, yo|$blank}!",
        "Break yo'self!",
        "Yo check this out, $titulationNegativeAndNeutral!",
        "[Fuck wit' dis|Check this out], $titulationNegativeAndNeutral!",
        "I think you lost, $titulationNegativeAndNeutral!",
        "Trip on this, $titulationNegativeAndNeutral!",
        "What's up $titulationNegativeAndNeutral!"
    };

    /**
     * Braces here can contain a placeholder, for example "{, $titulationNegativeAndNeutral|,
     * boy|}". The term is resolved only if that option wins, because braces are expanded before
     * placeholders.
     */
    public static String[] betrayalLines = new String[] {
        "I AM my brother's keeper!",
        "The {family|gang|hood} don't need you no mo'.",
        "You're dismissed, {yo|$titulationNegativeAndNeutral}.",
        "Your {service is|services are} no longer {required|needed}{| $titulationNegativeAndNeutral}.",
        "End of the {line|road}{, $titulationNegativeAndNeutral|, yo}.",
        "Final notice, $titulationNegativeAndNeutral{.|!}",
        "{I heard you|Word is you|You} {been |be |}{skimmin'|stealin'}{, $titulationNegativeAndNeutral| boy}{.|!}",
        "{I heard you|Word is you|You} {a snitch|been snitchin'|snitchin'|be snitchin'|been talking|been talking 'bout me|talking}{, $titulationNegativeAndNeutral|, yo|, boy|}.",
        "You the weakest link{, $titulationNegativeAndNeutral|, yo}{.|!}",
        "You thought I didn't {know|hear} about you, $titulationNegativeAndNeutral?",
        "You got a big [fuckin' |]mouth, $titulationNegativeAndNeutral{.|!}",
        "{Someone said|I heard|Word is|I think|Seems to me|Seems like} you {a cop|a fed|five-o|police|DEA|FBI|one-time}{, $titulationNegativeAndNeutral|, boy|}!",
        "Tell the {feds|DEA|FBI} {I said hello|hello|hello from me}, $titulationNegativeAndNeutral{.|!}",
    };

    /**
     * Plural counterpart of territoryWarnings, using "our" in place of "my".
     */
    public static String[] groupTerritoryWarnings = new String[] {
            "Get [the fuck |]off our {block|street|spot|corner}, $titulationNegativeAndNeutral!",
            "This our {block|street|spot|corner}, $titulationNegativeAndNeutral!",
            "You in the wrong hood, $titulationNegativeAndNeutral!",
            "It's all in the game{, yo|$blank}!",
            "{Yo we|We} need this spot{, yo|$blank}!",
            "Break yo'self!",
            "[Fuck wit' dis|Check this out], $titulationNegativeAndNeutral!",
            "This a jack move, $titulationNegativeAndNeutral!",
            "I think you lost, $titulationNegativeAndNeutral!",
            "Trip on this, $titulationNegativeAndNeutral!",
            "What's up $titulationNegativeAndNeutral!"
        };

    /**
     * $playerToPoliceTitulation draws from copTerms, not policeTerms; the two names differ only in
     * case after "player", and indexOf is case-sensitive, so they never match each other.
     */
    public static String[] copTerritoryWarnings = new String[] {
            "Get [the fuck |]off my {block|street|spot|corner|property}, $playerToPoliceTitulation!",
            "This my {block|street|spot|corner}, $playerToPoliceTitulation!",
            "You in the wrong hood, $playerToPoliceTitulation!",
            "It's all in the game{, yo|$blank}!",
            "Break yo'self!",
            "[Fuck wit' dis|Check this out], $playerToPoliceTitulation!",
            "[Fuck|F...] the police!",
            "[Fuck|F...] you {cop|five-O|po-po|pig}!",
            "Die {punk|punk-ass|punk bitch|bitch-ass|crooked-ass} cop!"
    };

    /**
     * No placeholders appear here, so expansion only resolves brace and bracket groups.
     */
    public static String[] victimCries = new String[] {
        "Don't hurt me!",
        "Oh my God!",
        "He's got a gun!",
        "{Please don't|Don't} hurt me!",
        "Don't shoot!",
        "Welp!",
        "{He's|They're} {shootin'|bugging out|wylin'|illin'|tripping}!",
        "He's crazy!",
        "RUN!",
        "They're shooting!",
        "Get outta here!",
        "Jiminy crickets!",
        "Ack!",
        "Help me!",
        "Oh [shit|no]!",
        "Lord have mercy!",
        "Save yourselves!"
    };

    /**
     * Plain single-word lines with no markup; expansion returns them unchanged.
     */
    public static String[] killQuips = new String[] {
        "Smoked!",
        "Waxed!",
        "Dropped!",
        "Punked!",
        "Capped!",
        "Wasted!",
        "Chumped!",
        "Dissed!",
        "Slayed!",
        "Popped!",
    };

    /**
     * Plain single-word lines with no markup; expansion returns them unchanged.
     */
    public static String[] arrestQuips = new String[] {
        "Busted!",
        "Arrested!",
        "Caught!",
        "Served!",
    };

    /**
     * "{It's a|A}ll in the game" shows that a brace group can sit inside a word. The chosen option
     * is spliced in with no added spacing, giving "It's all" or "All".
     */
    public static String[] battleCries = new String[] {
        "Let's get busy{.|!}",
        "Let's do this{.|!}",
        "Let's get it{.|!}",
        "Let's go!",
        "It's on now.",
        "Hit the corners!",
        "Light 'em up{.|!}",
        "Time to put in work{.|!}",
        "Get rich or die tryin'{.|!}",
        "Rags to riches{.|!}",
        "Do or die{.|!}",
        "Ride or die{.|!}",
        "{It's a|A}ll in the game{.|!}",
    };

    /**
     * Duplicates weight the draw. There are 38 entries, so "Word." appears twice and is chosen
     * with probability 2/38, twice as often as a line listed once.
     */
    public static String[] agreements = new String[] {
    	"Fo' sho', boss!",
    	"Fo' sho', boss.",
    	"Sho' 'nuff, boss!",
    	"Sho' 'nuff, boss.",
    	"Fo' sho', boss.",
    	"Mos' def boss.",
    	"Mos' def boss!",
    	"{Got it|I got it}, boss!",
    	"{Got it|I got it}, boss.",
    	"I'm on it boss.",
    	"I'm on it boss!",
    	"Absolutely boss.",
    	"Absolutely boss!",
    	"You got it, boss!",
    	"You got it, boss.",
    	"Fo' real, boss!",
    	"Fo' real, boss!",
    	"Word.",
    	"Word.",
    	"Indeed.",
    	"Indeed.",
    	"Say less.",
    	"Say less, boss!",
    	"Ain't no thang, boss!",
    	"Ain't no thang, boss.",
    	"A'ight.",
    	"A'ight.",
    	"A'ight, boss.",
    	"A'ight, boss!",
    	"Tru' dat.",
    	"Tru' dat.",
    	"Bet.",
    	"Bet.",
    	"I got ya.",
    	"{I got ya|Got ya}, boss!",
    	"Heard dat.",
    	"Heard dat.",
    	"Like a 40 degree day!"
    };

    /**
     * Built during class initialization by buildSetUpShopLines, which reads no other static field,
     * so its position among the initializers does not matter.
     */
    public static String[] setUpShopSpeakerLines = buildSetUpShopLines(false);
    /**
     * Plain variant: the lines lack the leading placeholder, so each one begins with a space
     * before the first brace group.
     */
    public static String[] setUpShopPlainLines = buildSetUpShopLines(true);

    /**
     * Returns three templates that differ only in the possessive of the last group: our, your, my,
     * in that order. When asPlainText is false each line starts with $titulationNegativeAndNeutral
     * at index 0, so expandTemplate capitalises the chosen term.
     */
    private static String[] buildSetUpShopLines(boolean asPlainText) {
        return new String[] { 
            ""
                + (asPlainText ? "" : "$titulationNegativeAndNeutral")
                + " {set up shop|took a spot|be workin'|started up|doin' bidniz|be "
                + "dealin'|set up|be hustlin'} {over here|around here|near here|near "
                + "my spot|up the street|up the block|on our block|on our territory|"
                + "on our street}, boss.",
            ""
                + (asPlainText ? "" : "$titulationNegativeAndNeutral")
                + " {set up shop|took a spot|be workin'|started up|doin' bidniz|be "
                + "dealin'|set up|be hustlin'} {over here|around here|near here|near "
                + "my spot|up the street|up the block|on your block|on your territory|"
                + "on your street}, boss.",
            ""
                + (asPlainText ? "" : "$titulationNegativeAndNeutral")
                + " {set up shop|took a spot|be workin'|started up|doin' bidniz|be "
                + "dealin'|set up|be hustlin'} {over here|around here|near here|near "
                + "my spot|up the street|up the block|on my block|on my territory|"
                + "on my street}, boss.",
        };
    }

    /**
     * One template; pickUtterance on a one-element array always picks index 0, so only the brace
     * choices vary.
     */
    public static String[] robbedLines = { 
        "I'm {gettin'|being} {jacked|jumped|robbed}!",
    };

    /**
     * The second line opens with a bracket pair, so its first word depends on the bracket flag.
     */
    public static String[] shotLines = { 
        "{I've been|I'm|I got} shot!",
        "[Nigga|Fool] {shot|capped} me!",
    };

    /**
     * "{You|You're} good." is one of the places where the brace choice changes the grammar of the
     * line.
     */
    public static String[] dealThanks = { 
        "Pleasure doing bidniz wit' you.",
        "I got ya.",
        "{You|You're} good.",
        "You a'ight.",
        "Bet.",
        "Check out this [shit|right] here, yo.",
    };

    /**
     * A template may be split across string literals with "+", as in the first entry. The markup
     * must still balance once the pieces are joined.
     */
    public static String[] outOfStockLines = {
        "{Ain't got any|Ain't got it|Out|Fresh out|I'm out|I'm fresh out|I'm "
            + "short}{ right nah| right now|$blank}{ $titulationNeutral|$blank}.",
        "{Come back|Hit me up|Come 'round|Come see me} later{, aight|, $titulationNeutral|$blank}."
    };

    /**
     * Entries such as "{, yo| my man| baby| my friend|$blank}" have five options. Rounding
     * random*4 gives the first and last about 12.5% each and the middle three 25% each.
     */
    public static String[] dealClosingLines = { 
        "Hit this [shit|right] here.",
        "Pleasure doing bidniz wit' you.",
        "Come back any time, hear?",
        "Satisfaction guaranteed, yo.",
        "Yo enjoy, yo.",
        "I got ya.",
        "{You|You're} good.",
        "Check out this [shit|right] here, yo.",
        "[This shit|This]'ll [fuck|mess] you up, yo.",
        "This{'ll|' gonna|' gon'} blow your mind{, yo| my man| baby| my friend|$blank}.",
        "This{'ll|' gonna|' gon'} rock your world{, yo| my man| baby| my friend|$blank}.",
        "That's what's up{, yo| my man| baby| my friend|$blank}.",
        "Fiddy{ bucks|$blank}, yo."
    };

    /**
     * Brackets here sometimes hold a leading space, as in "[ nigga|$blank]". The space lives
     * inside the option, so whichever side is chosen supplies its own spacing.
     */
    public static String[] sellerPitches = { 
        "I got [some|the] real [shit|thing]{, yo| my man| baby| my friend| brother| crimey}.",
        "Step up [nigga|yo|crimey].",
        "Check this [shit|right] here.",
        "Holla at me [nigga|homie].",
        "{You|Yo, you} got the money[ nigga|$blank]?",
        "Can you handle a {key|brick}, [nigga|homeboy]?"
    };

    /**
     * "{young |li'l |}" ends with an empty option, and String.split drops trailing empty strings,
     * so only "young " or "li'l " is ever chosen.
     */
    public static String[] farewells = { 
        "Pleasure doing bidniz wit' you.",
        "To your success.",
        "Come back any time, hear?",
        "Satisfaction guaranteed, yo.",
        "You a'ight.",
        "Bet.",
        "Be seein' ya, {young |li'l |}{homie|brother|blood|one|cuz|crimey}.",
        "Much love {young |li'l |}{homie|brother|blood|one|cuz|crimey}.",
        
    };

    /**
     * The first entry combines three groups, and each is resolved independently: brace, bracket,
     * brace.
     */
    public static String[] robberyDemands = { 
        "{Yo give up|Give up|Yo give me|Give me|Drop} your [shit|gear]{ $titulationNegativeAndNeutral| yo|$blank}!",
        "This' a {robbery|jack move|stick up} $titulationNegativeAndNeutral!",
        "{Stick'em|Put 'em} up $titulationNegativeAndNeutral!",
        "Where the money at $titulationNegativeAndNeutral{!|?}",
        "Lay it down $titulationNegativeAndNeutral!",
        "Give it up $titulationNegativeAndNeutral!",
        "Get down or lay down{ $titulationNegativeAndNeutral|$blank}!",
        "You in the wrong hood, $titulationNegativeAndNeutral!",
        "It's all in the game{, yo|$blank}!",
        "Break yo'self!",
        "Yo check this out, $titulationNegativeAndNeutral!",
        "[Fuck wit' dis|Trip on this], $titulationNegativeAndNeutral!",
    };
    
    /**
     * "Naw{,|}" also ends in an empty option, which String.split discards, so it always expands to
     * "Naw,". "{ right now| right na|}" likewise yields only its two non-empty options.
     */
    public static String[] refusals = { 
        "Not right now $titulationNegativeAndNeutral.",
        "Naw{,|} not right now $titulationNegativeAndNeutral.",
        "Naw{,|} $titulationNegativeAndNeutral.",
        "Naw{,|} I got [shit|stuff] {to do|planned|cookin'|goin' on}{ right now| right na|}.",
        "Naw{,|} $titulationNegativeAndNeutral, got [shit|stuff] {to do|planned|cookin'|goin' on}{ right now| right na|}.",
        "Naw{,|} I'm good $titulationNegativeAndNeutral.",
        "Can't help ya $titulationNegativeAndNeutral.",
    };

    /**
     * Used only by buildGangLine, which replaces $gang with a gang name before expansion.
     * "{$blank|...}$gang" can therefore start the line with the bare name.
     */
    private static String[] gangAffiliationLines = new String[] { 
        "I'm already {set|gang|deep|banging}, $titulationNegativeAndNeutral!",
        "I{'m| roll|'m deep|} {wit'|with} $gang{, $titulationNegativeAndNeutral|$blank}{.|!}",
        "{$blank|I'm down with |Get down wit' |Straight }$gang{, $titulationNegativeAndNeutral|$blank}{.|!}",
    };

    /**
     * Uses $titulationNeutral, which draws from familiarTerms only, never from insultNouns.
     */
    public static String[] followUpLines = new String[] { 
        "Let me know{,|} $titulationNeutral.",
        "I be waiting{,|} $titulationNeutral.",
        "{Come back|Come around|Come 'round|Come see me|Hit me up} later{ $titulationNeutral|$blank}{, aight?|, hear?|, know what I'm saying?|.}",
    };

    /**
     * A bracket pair nested inside a brace group. Brackets are resolved first, so
     * "{[a|b]|homie|...}" becomes a plain five-option brace group before the brace pass runs.
     */
    private static String[] dealerIntroLines = new String[] { 
        "{My|That|Dat|I heard my|Word out my} {[nigga|boy]|homie|homeboy|boy} $gangDealerName {be tryin' to|is tryin' to|wants to|be lookin' to|lookin' to|finna} {see you|talk to you|get wit' you|connect with you}{, $titulationNeutral|$blank}.",
    };

    /**
     * Source for $titulationNeutral and the first 13 slots of allTerms.
     */
    private static String[] familiarTerms = new String[] { 
        "homes","homie","homeboy","cuz","blood","G","shorty","dog","fam","crimey","nigga","son","bro"
    };

    /**
     * Some entries are bracket pairs. When one is picked as a term, expandTemplate recurses on it,
     * so the final word follows the bracket flag.
     */
    private static String[] insultNouns = new String[] { 
        "[motherfucker|fool]","[nigga|punk]","fool","[motherfucker|homeboy]","chump","punk","[bitch|boy]","boy","kid","[bitch|kid]","clown"
    };

    /**
     * Sized to hold both term arrays back to back: 13 + 11 = 24 slots. This relies on
     * familiarTerms and insultNouns being initialised earlier in the class text, which Java's
     * textual static-initialisation order guarantees.
     */
    private static String[] allTerms = new String[familiarTerms.length + insultNouns.length];
    
    static {
        // Copies familiarTerms into slots 0 to 12.
        for (int t = 0; t < familiarTerms.length; t++) {
            allTerms[t] = familiarTerms[t];
        }
        // Copies insultNouns into slots 13 onward, right after the familiar terms.
        for (int t = 0; t < insultNouns.length; t++) {
            allTerms[familiarTerms.length + t] = insultNouns[t];
        }
    };

    /**
     * Filled by the static block below with one array for each of three property levels;
     * pickLeveledUtterance throws for any level left out.
     */
    public static Map<PropertyType.PropertyLevel,String[]> buyResponses = new HashMap<PropertyType.PropertyLevel,String[]>();
    static {
    	// Uses $pedestrianTitulation, drawn from pedestrianTerms.
    	buyResponses.put(PropertyType.PropertyLevel.LOWERCLASS, new String[] {
    		"{Yes|Yeah}, {okay|sure}.",
    		"Okay.",
    		"Sure.",
    		"Alright, cool.",
    		"{Sure|Alright}, why not.",
    		"Hook me up{!|.}",
    		"Hit me, $pedestrianTitulation.",
    		"{Oh f|F}or real, $pedestrianTitulation!",
    		"Right on, $pedestrianTitulation!",
    		"{Yeah|Alright}, sure.",
    		"Sounds good.",
    		"Let's party!",
    		"Word.",
    		"You're the man.",
    		"Alright, gimme a jumbo.",
    		"{Okay|Alright|Sure|Fine}, I'll try it just once.",
    		"I'm down with that, $pedestrianTitulation!",
    	});
    	// Several brace groups here carry their own punctuation per option, such as "{, my
    	// homeboy!|...|!}". The line's closing mark therefore comes from the chosen option.
    	buyResponses.put(PropertyType.PropertyLevel.MIDDLECLASS, new String[] {
    		"{Awesome|Awesomeness}!",
    		"Yes, {okay|sure}!",
    		"Yeah, {okay|sure}!",
    		"Okay!",
    		"Why not!",
    		"Cheers!",
    		"Sure{, my homeboy!|, my G!|, dog!|, buddy!|, bro!| partner|!}",
    		"Cool{, my homeboy!|, my G!|, dog!|, buddy!|, bro!|!}",
    		"Yeah, I can dig it!",
    		"I'm down{, homeboy!|, G!|, bro!|, buddy!|!}",
    		"I'm up for {that|some}{, homeboy!|, G!|, bro!|, buddy!|!}",
    		"{P|It's p}arty time!",
    		"Word to my mother!",
    		"{Yeah|Alright}, sure!",
    		"All the way live{ homeboy!| G!| dog!|, bro!|!}",
    		"{Okay|Alright|Sure|Fine}, I'll try it just once!",
    	});
    	// No placeholders; only brace groups vary.
    	buyResponses.put(PropertyType.PropertyLevel.UPPERCLASS, new String[] {
    		"{Let me see|Show me|Present} {the|your} {merchandise|product}.",
    		"{Yes|Actually}, {I require|I could use|I could rather use} some.",
    		"{A|You may a}pproach.",
    		"{You may p|P}roceed.",
    		"Come.",
    		"I trust the quality is {satisfactory|in order}?",
    		"I {guess|suppose} I {shall|will} {sample|take|have|try} some.",
    		"I {shall|will} {try|sample|have|acquire} {it|some}.",
    		"Do {approach|proceed|show me}.",
    		"Rather.",
    	});
    }

    /**
     * Same level keys as buyResponses; a level missing here makes pickLeveledUtterance throw
     * IllegalStateException.
     */
    public static Map<PropertyType.PropertyLevel,String[]> refuseResponses = new HashMap<PropertyType.PropertyLevel,String[]>();
    static {
    	// "{Naw, |Nah, |}" loses its trailing empty option to String.split, so the line always
    	// starts with one of the two words.
    	refuseResponses.put(PropertyType.PropertyLevel.LOWERCLASS, new String[] {
    		"{Naw, |Nah, |}I'm good.",
    		"Not right now, $pedestrianTitulation.",
    		"No.",
    		"No thanks.",
    		"I'm clean now, {man|dude}!",
    		"{Naw|No|Nah}, don't need none.",
    		"What, are you a {cop|narc}?",
    		"No thanks, drugs are bad.",
    		"Not since I found THE LORD!",
    		"No, go away.",
    	});
    	// "My bad{..., partner|}!" also ends in an empty option, so a term always follows.
    	refuseResponses.put(PropertyType.PropertyLevel.MIDDLECLASS, new String[] {
    		"Sorry {homeboy|G|dog|dude|bro|friend|buddy|bud|partner}, not today!",
    		"My bad{, homeboy|, G|, dude|, bro|, friend|, buddy|, bud|, partner|}!",
    		"Another time, {homeboy|G|dog|dude|bro|friend|buddy|bud|partner}!",
    		"Not right now {homeboy|G|dog|man|friend|buddy|bud|partner}!",
    		"No thanks{!|, friend!|, homeboy!|, G!|, dog!|, buddy!|, bud!|, partner!}",
    		"Thanks anyway{!|, friend!|, buddy!|, bud!|, bro!|, partner!}",
    		"No time to chat{, homeboy|, G|, dude|, bro|, friend|, buddy|, partner|}!",
    		"Just say no{, homeboy|, G|, dude|, bro|, friend|, buddy|, partner|}!",
    		"I just say no to drugs!",
    		"Winners don't use drugs!",
    	});
    	// "Leave me{|, scum|...}" starts with the empty option, so about 12.5% of draws give the
    	// bare "Leave me." once the five options are rounded.
    	refuseResponses.put(PropertyType.PropertyLevel.UPPERCLASS, new String[] {
    		"Don't waste my time.",
    		"{Certainly|Absolutely} not{.|!}",
    		"You are {scum|filth|vermin|dirt|repulsive}.",
    		"Hmph{.|!}",
    		"You {sicken|disgust} me.",
    		"Not interested.",
    		"Don't {touch|come near} me.",
    		"I'm calling the {cops|police|authorities}.",
    		"Leave me{|, scum|, dirtbag|, vermin|, filth}.",
    		"Go away{|, scum|, dirtbag|, vermin|, filth}.",
    		"No.",
    		"How inappropriate{.|!}",
    	});
    }

    /**
     * Third level-keyed bank, read through pickLeveledUtterance like the other two maps.
     */
    public static Map<PropertyType.PropertyLevel,String[]> referralResponses = new HashMap<PropertyType.PropertyLevel,String[]>();
    static {
    	// The second and third lines are duplicates, as are the fourth and fifth, which doubles
    	// their chance among six entries: each pair is drawn with probability 2/6.
    	referralResponses.put(PropertyType.PropertyLevel.LOWERCLASS, new String[] {
    		"{Naw, |Sorry, |$blank}I already {know a guy|got a guy|know a dude|got a connection}.",
    		"I {buy from|deal with|use|got} {my man|a guy|this dude} {up the block|down the street}.",
    		"I {buy from|deal with|use|got} {my man|a guy|this dude} {up the block|down the street}.",
    		"{Naw|No|Sorry} $pedestrianTitulation, I {buy from|deal with|use|got} {my man|a guy|this dude} {up the block|down the street}.",
    		"{Naw|No|Sorry} $pedestrianTitulation, I {buy from|deal with|use|got} {my man|a guy|this dude} {up the block|down the street}.",
    		"{Naw|No|Sorry} $pedestrianTitulation, {going to see|'bout to see|finna see|lookin' for} my man{| up the block| down the street}{.|!}",
    	});
    	// The first line's last group already includes "the", so the text reads "the the" after
    	// expansion.
    	referralResponses.put(PropertyType.PropertyLevel.MIDDLECLASS, new String[] {
    		"{Sorry, g|G}ot my {homeboy|friend|bro|guy|buddy|bud} {up|down} the {the block|the street}!",
    		"Sorry {homeboy|G|dog|friend|buddy|bud|partner}, {going to|gonna} {see|visit} my {homeboy|man|bro|friend}!",
    		"Sorry {homeboy|G|dog|friend|buddy|bud|partner}, I already know a {dude|bro|guy}!",
    	});
    	// No markup at all; each entry is returned unchanged.
    	referralResponses.put(PropertyType.PropertyLevel.UPPERCLASS, new String[] {
    		"I don't need you.",
    		"I know people.",
    		"I am connected.",
    		"I have a superior supplier.",
    		"I have my own connections.",
    	});
    }

    /**
     * Source for $pedestrianTitulation; plain words, so recursive expansion leaves them unchanged.
     */
    public static String[] pedestrianTerms = {"dude", "man", "bro", "brother", "friend"};

    /**
     * Source for $policeTitulation. The later entries are bracket pairs, so the term depends on
     * the bracket flag once expandTemplate recurses on it.
     */
    public static String[] policeTerms = {"punk", "scumbag", "scum", "boy", "kid", "dirtbag", "vermin", "slimeball", "douchebag",
    	"[nigger|punk]", "[motherfucker|boy]", "[asshole|scumbag]", "[son of a bitch|scum]", "[you piece of shit|dirtbag]", "[shithead|douchebag]", "[fuckface|kid]"};

    /**
     * Source for $playerToPoliceTitulation. "cop" fills 4 of the 7 slots, so it is chosen with
     * probability 4/7.
     */
    public static String[] copTerms = {"cop", "cop", "cop", "cop", "pig", "narc", "po-po"};

    /**
     * Resolves markup in three passes whose order matters: bracket pairs, then brace choices, then
     * placeholders. Because brackets go first, a bracket inside a brace becomes one option.
     * Because placeholders go last, a placeholder inside an unchosen brace option never draws a
     * term. alternating picks the side of each bracket pair and is passed down when a chosen term
     * is expanded recursively.
     */
    private static String expandTemplate(String text, boolean alternating) {

    	// filter bracket-delimited notations (for entire phrases)

	    while (true) {
	        // Each pass rescans from the start, so groups are resolved left to right until none
	        // remain.
	        int bracketIndex = text.indexOf("[");
	        if (bracketIndex < 0) {
	            break;
	        }
	        // A bracket group must contain a bar. Only the text before the first bar and the text
	        // after it are used.
	        String phrase = text.substring(bracketIndex + 1, text.indexOf("]", bracketIndex));
	        int delimIndex = phrase.indexOf("|");
	        String result;
	        // true takes the text after the bar and false the text before it. For example, "[the
	        // fuck |]" gives "" when true and "the fuck " when false.
	        if (alternating) {
	        	result = phrase.substring(delimIndex + 1);
	        } else {
	            result = phrase.substring(0, delimIndex);
	        }
            // $blank marks an option that should produce nothing; it is removed only from the
            // chosen option.
            if (result.contains("$blank")) {
                result = TextUtils.replaceAll("$blank", "", result);
            }
	        // The first "]" left in the text closes the group being replaced, because earlier
	        // groups have already been spliced out.
	        text = text.substring(0, bracketIndex) + result + text.substring(text.indexOf("]") + 1);
	    }

	    // filter brace-delimited notations (for individual words)

	    while (true) {
	        // Runs after all brackets are gone, so every "[" left inside a brace group has already
	        // been resolved.
	        int braceIndex = text.indexOf("{");
	        if (braceIndex < 0) {
	            break;
	        }
	        String optionString = text.substring(braceIndex + 1, text.indexOf("}", braceIndex));
	        // String.split drops trailing empty strings, so an empty last option such as in "{,|}"
	        // is never available, while a leading empty option as in "{|, x}" is kept.
	        String[] options = optionString.split("\\|");
	        // Rounding favours the middle options. With three options, random*2 rounds to 0 below
	        // 0.5, to 2 at 1.5 or more, and to 1 in between, giving odds of 25%, 50% and 25%. With
	        // two options the split is 50/50.
	        String result = options[(int)Math.round(Math.random() * (options.length - 1))];
            if (result.contains("$blank")) {
                result = TextUtils.replaceAll("$blank", "", result);
            }
	        text = text.substring(0, braceIndex) + result +
	        	text.substring(text.indexOf("}") + 1);
	    }

	    // resolve special templates

	    while (true) {
	        // Placeholders are handled one name at a time, in a fixed order.
	        int templateIndex = text.indexOf("$titulationNegativeAndNeutral");
	        if (templateIndex < 0) {
	            break;
	        }
	        // Uniform draw over all 24 entries of allTerms.
	        String selected = allTerms[(int)Math.floor(Math.random() * allTerms.length)];
	        // Recursion resolves a bracket-pair term like "[x|y]" using the same alternating flag.
	        selected = expandTemplate(selected, alternating);
	        // Capitalises only when the placeholder opens the text. For example,
	        // "$titulationNegativeAndNeutral had to pay." with "fool" becomes "Fool had to pay."
	        // The capitalised form then replaces every occurrence.
	        if (templateIndex == 0) {
                selected = Character.toUpperCase(selected.charAt(0)) + selected.substring(1);
	        }
	        // Replaces every occurrence with the same term, so a line that names the listener
	        // twice uses one word both times and the loop ends after one round.
	        text = text.replace("$titulationNegativeAndNeutral", selected);
	    }
	    // Same steps as above, drawing from familiarTerms only.
	    while (true) {
	        int templateIndex = text.indexOf("$titulationNeutral");
	        if (templateIndex < 0) {
	            break;
	        }
	        String selected = familiarTerms[(int)Math.floor(Math.random() * familiarTerms.length)];
	        selected = expandTemplate(selected, alternating);
	        if (templateIndex == 0) {
                selected = Character.toUpperCase(selected.charAt(0)) + selected.substring(1);
	        }
	        text = text.replace("$titulationNeutral", selected);
	    }
	    // Same steps, drawing from pedestrianTerms.
	    while (true) {
	        int templateIndex = text.indexOf("$pedestrianTitulation");
	        if (templateIndex < 0) {
	            break;
	        }
	        String selected = pedestrianTerms[(int)Math.floor(Math.random() * pedestrianTerms.length)];
	        selected = expandTemplate(selected, alternating);
	        if (templateIndex == 0) {
                selected = Character.toUpperCase(selected.charAt(0)) + selected.substring(1);
	        }
	        text = text.replace("$pedestrianTitulation", selected);
	    }
	    // Same steps, drawing from policeTerms.
	    while (true) {
	        int templateIndex = text.indexOf("$policeTitulation");
	        if (templateIndex < 0) {
	            break;
	        }
	        String selected = policeTerms[(int)Math.floor(Math.random() * policeTerms.length)];
	        selected = expandTemplate(selected, alternating);
	        if (templateIndex == 0) {
                selected = Character.toUpperCase(selected.charAt(0)) + selected.substring(1);
	        }
	        text = text.replace("$policeTitulation", selected);
	    }
	    // Same steps, drawing from copTerms; its name does not collide with $policeTitulation
	    // because the match is case-sensitive.
	    while (true) {
	        int templateIndex = text.indexOf("$playerToPoliceTitulation");
	        if (templateIndex < 0) {
	            break;
	        }
	        String selected = copTerms[(int)Math.floor(Math.random() * copTerms.length)];
	        selected = expandTemplate(selected, alternating);
	        if (templateIndex == 0) {
                selected = Character.toUpperCase(selected.charAt(0)) + selected.substring(1);
	        }
	        text = text.replace("$playerToPoliceTitulation", selected);
	    }

	   // Any other $-token, such as $gang, is left untouched here; the builders substitute those
	   // before calling this method.
	   return text;
	}

	/**
	 * The map must hold an array for propertyLevel, otherwise pickAndExpand throws.
	 */
	public static String pickLeveledUtterance(Map<PropertyType.PropertyLevel,String[]> utteranceMap, PropertyType.PropertyLevel propertyLevel) {
		return pickAndExpand(null, utteranceMap, propertyLevel);
	}

    /**
     * The array must be non-empty; its index is drawn with floor, giving 0 to length-1 uniformly.
     */
    public static String pickUtterance(String[] utterances) {
		return pickAndExpand(utterances, null, null);
	}

	/**
	 * Exactly one source is used: the array when utteranceMap is null, otherwise the map entry;
	 * the other arguments are ignored.
	 */
	private static String pickAndExpand(String[] utterances, Map<PropertyType.PropertyLevel,String[]> utteranceMap, PropertyType.PropertyLevel propertyLevel) {
		String baseText = null;
		if (utteranceMap == null) {
			// floor(random*length) is uniform over the indices, so duplicate entries raise a
			// line's odds in proportion to its count.
			baseText = utterances[(int)Math.floor(Math.random() * utterances.length)];
		} else {
			String[] choices = utteranceMap.get(propertyLevel);
			// A missing level is reported with the whole map in the message rather than returning
			// null text.
			if (choices == null) {
				throw new IllegalStateException("Did not find any utterances for level " + propertyLevel + ", utterances map = " + utteranceMap);
			}
			baseText = choices[(int)Math.floor(Math.random() * choices.length)];
		}

		// In multiplayer, isEnabled returns true, so every bracket pair resolves to its second
		// option.
		return expandTemplate(baseText, instance.isEnabled());
    }

    /**
     * Picks a possibly shortened form of the gang name, then decides among three shapes: a bare
     * name, a name followed by ", " and a listener term, or a name with a lead-in phrase or a
     * trailing verb. Finally it expands the result. forceEnclosedQuote only rules out the lead-in
     * and verb forms.
     */
    public static String buildGangGreeting(String fullGang, String neighborhood, boolean forceEnclosedQuote) {

    	String gang = fullGang;
    	// Counts words as spaces plus one, so "Red Dogs" counts as 2.
    	int wordCount = TextUtils.countChar(gang, ' ') + 1;

    	// this occurs when the name of the gang is four or more words; assume that there may
    	// be a neighborhood name in there so we attempt to strip out just the gang's name.
		if (wordCount >= 4) {
			// The neighbourhood test is a plain substring match on the full text.
			boolean noNeighborhoodName = !gang.contains(neighborhood);
			// Reports the mismatch without stopping. A map named "level15" is exempt, and the map
			// name is read only when the neighbourhood is absent.
			if (noNeighborhoodName && !MapScreen.getInstance().getMap().getMapName().equals("level15")) {
				PrivabexEngineCoreLoader.reportException(new RuntimeException("Gang name does not contain neighborhood name (" + gang + " / " + neighborhood + ")"));
			}
			// Shortening happens only when the neighbourhood appears. With more than four words it
			// always happens; with exactly four it happens about 80% of the time.
			boolean should = false;
			if (noNeighborhoodName) {
				should = false;
			} else {
				// Math.random() > 0.2 is true about 80% of the time.
				should = (wordCount > 4) ? true : (Math.random() > 0.2);
			}
			if (should) {
				// Starts with a 50% chance of keeping the text from the neighbourhood onward.
				boolean strip = Math.random() > 0.5;
				if (strip) {
					// That choice is cancelled when the name starts with the neighbourhood: always
					// for five or more words, and about 80% of the time for four. The cancellation
					// avoids keeping the whole name unchanged.
					strip = !(gang.startsWith(neighborhood) && (wordCount != 4 || Math.random() <= 0.8));
				}
				// For example, gang "Royal Kings of Hilltop" with neighbourhood "Hilltop": this
				// branch gives "Hilltop", the other keeps "Royal Kings of Hilltop".
				if (strip) {
					gang = gang.substring(gang.indexOf(neighborhood));
				} else {
					// Keeps everything up to and including the neighbourhood. Any words after it
					// are dropped.
					gang = gang.substring(0, gang.indexOf(neighborhood) + neighborhood.length());
				}
				// Recounting matters because the bare-name check below uses the shortened word
				// count.
				gang = gang.trim();
				wordCount = TextUtils.countChar(gang, ' ') + 1;
			}
		}

    	// About 75% of greetings add a listener term after the name.
    	boolean cite = Math.random() > 0.25;
    	// The verb or lead-in is possible only when no term is cited and the caller did not force
    	// the enclosed form.
    	boolean insertVerb = !cite && !forceEnclosedQuote;
    	// Math.random() > 0.66 holds about 34% of the time; true means a lead-in phrase before the
    	// name, false means a verb after it.
    	boolean prependBomb = Math.random() > 0.66;

    	// Lead-in phrases that go before the name. They contain brace and bracket groups, resolved
    	// by the final expandTemplate.
    	String[] blowing = new String[] {
    		"Hello from ",
    		"Greetings from ",
    		"{This' |Dis' }",
    		"Don't [fuck|mess] {wit'|with} ",
    		"Get down {wit'|with} "
    	};
    	// Verb forms are built from the possibly shortened name: a name ending in "s" takes
    	// "say"/"send", otherwise "says"/"sends".
    	String[] verbs = new String[] {
    		(gang.endsWith("s") ? " say" : " says") + " hello",
    		(gang.endsWith("s") ? " send" : " sends") + " regards",
    		" represent",
    	};

		// longer names always end up bare; shorter ones only sometimes
		if ((wordCount <= 2) ? (Math.random() < 0.25) : ((wordCount == 3) ? (Math.random() < 0.5) : true)) {
			cite = false;
			insertVerb = false;
		}

		// For example, "Red Dogs" with cite false, a verb chosen and "send regards" picked gives
		// "Red Dogs send regards!". The bare-name check can still reduce it to "Red Dogs!" 25% of
		// the time.
		return expandTemplate(""
			+ (insertVerb ? (prependBomb ? ("" + TextUtils.randomElement(blowing)) : "") : "")
			+ gang
			+ (insertVerb ? (!prependBomb ? ("" + TextUtils.randomElement(verbs)) : "") : "")
			+ (cite ? ", $titulationNegativeAndNeutral" : "")
			+ "!", instance.isEnabled());
    }

    /**
     * The dealer name is inserted before expansion, so any brace or bracket characters in it are
     * also treated as markup.
     */
    public static String buildDealerIntro(String name) {
    	return expandTemplate(TextUtils.replaceAll("$gangDealerName", name, TextUtils.randomElement(dealerIntroLines)), instance.isEnabled());
    }

    /**
     * $gang is replaced in the chosen template before expansion. The name then passes through the
     * same bracket, brace and placeholder passes.
     */
    public static String buildGangLine(String gangName) {
    	return expandTemplate(TextUtils.replaceAll("$gang", gangName, TextUtils.randomElement(gangAffiliationLines)), instance.isEnabled());
    }

    /**
     * Picks a random utterance and expands it twice: the first result uses the second option of each
     * bracketed phrase (only if the utterance has any alternatives), the second result uses the first option.
     * 
     * @param utterances            the set of utterances to randomly choose from
     * @return the two expanded variants of the chosen utterance
     */
    public static String[] pickRandomPair(String[] utterances) {

        // One entry is drawn and both variants are built from that same entry. Each expansion
        // draws its own brace options and terms, so the two can differ beyond their bracket sides.
        String sourceText = utterances[(int)Math.floor(Math.random() * utterances.length)];
        String neutralText = expandTemplate(sourceText, false);
        // The bar test sees only the source line. A line whose only variation comes from a
        // placeholder term with a bracket pair still returns one expansion for both slots.
        String hilightText = (sourceText.indexOf("|") > 0) ? expandTemplate(sourceText, true) : neutralText;

        return new String[] { hilightText, neutralText };
    }

    /**
     * Reads live game state on every call, so the bracket side can change between calls without
     * reinitialising the class.
     */
    boolean isEnabled() {
        return MapScreen.getInstance().isMultiplayer();
    }
}
