/*
 * Describes one shareable Facebook post as an Open Graph action, object and object title, plus a
 * headline, an image and body text. Each nested subclass fixes the action and object for one game
 * event and supplies a TextProvider. The provider builds the body text each time getText is
 * called, from the captured constructor arguments and the player's Facebook name. That name comes
 * from the current login info, so getText needs that info to be present. Names that end in "s" or
 * "z", in any case, get a bare apostrophe as their possessive; all others get "'s".
 */
package privabex.engine.client.integration.facebook.old;

import privabex.engine.client.PrivabexEngineCoreLoader;
import privabex.engine.client.domain.entity.VehicleType;
import privabex.engine.client.integration.facebook.FacebookLoginFlowAbstract;
import privabex.engine.client.util.StringUtil;

public abstract class Story {

    // Open Graph fields
    private String opengraphAction;
    /**
     * Passed by subclasses and may be empty, as most of them pass "".
     */
    private String opengraphObject;
    private String opengraphObjectTitle;

    private String headline;
    private String image;
    /**
     * Evaluated lazily, so the player's name is read when the text is requested, not when the
     * story is created.
     */
    private TextProvider text;

    public Story(String opengraphAction, String opengraphObject, String opengraphObjectTitle, String headline, TextProvider text) {
        // Every public construction uses this fixed default image.
        this(opengraphAction, opengraphObject, opengraphObjectTitle, headline, text, "http://www.game.example/play/gfx/fb/icon.png");
    }

    private Story(String opengraphAction, String opengraphObject, String opengraphObjectTitle, String headline, TextProvider text, String image) {
        this.opengraphAction = opengraphAction;
        this.opengraphObject = opengraphObject;
        this.opengraphObjectTitle = opengraphObjectTitle;
        this.headline = headline;
        this.text = text;
        this.image = image;
        this.image = image;
    }

    /**
     * Prefers the first name and falls back to the display name. Login info must be non-null here,
     * because it is dereferenced without a check.
     */
    private static String getName() {
        FacebookLoginFlowAbstract.FacebookLoginInfo info = PrivabexEngineCoreLoader.getInstance().getFacebookLoginInfo();
        return (info.getFirstName() != null) ? info.getFirstName() : info.getDisplayName();
    }

    public String getHeadline() {
        return headline;
    }

    public String getImage() {
        return image;
    }

    public String getOpengraphAction() {
        return opengraphAction;
    }

    public String getOpengraphObject() {
        return opengraphObject;
    }

    public String getOpengraphObjectTitle() {
        return opengraphObjectTitle;
    }

    public String getText() {
        // Delegates to the provider on each call, so repeated calls read the login info again.
        return text.getText();
    }

    public static class TerritoryIncreased extends Story {

        public TerritoryIncreased(final int percentUnlocked) {
            // The percentage picks the object title: for example, 29 gives "Home Block", 45 gives
            // "The West Side", 75 gives "Central", and 90 or more gives "The East Side".
            super("take_over", "territory", (percentUnlocked < 30) ? "Home Block" : (percentUnlocked < 60) ? "The West Side" : (percentUnlocked < 90) ? "Central" : "The East Side", "Territory Increased!", new TextProvider() {
                @Override
                public String getText() {
                    // Example: for the name "Chris" the possessive is "Chris'", and for "Sam" it
                    // is "Sam's".
                    return getName() + " took over more corners. " + percentUnlocked + " percent of the streets is under " + getName() + (getName().toLowerCase().endsWith("s") || getName().toLowerCase().endsWith("z") ? "'" : "'s") + " influence.";
                }
            });
        }

    }

    public static class DealerDeployed extends Story {

        public DealerDeployed(final int workers) {
            super("deploy", "dealer", "", "Set Up Dealer!", new TextProvider() {
                @Override
                public String getText() {
                    // The count shown is one more than the argument: for example, workers = 2
                    // passes 3 to StringUtil.toWords.
                    return getName() + " put a worker on the corner. " + getName() + (getName().toLowerCase().endsWith("s") || getName().toLowerCase().endsWith("z") ? "'" : "'s") + " set is now " + StringUtil.toWords(workers + 1) + " man deep.";
                }
            });
        }

    }

    public static class SoldierDeployed extends Story {

        public SoldierDeployed(final int workers) {
            super("deploy", "soldier", "", "Deployed Soldier!", new TextProvider() {
                @Override
                public String getText() {
                    // Uses the same workers + 1 count as DealerDeployed, but with a fixed "His"
                    // instead of the computed possessive.
                    return getName() + " jumped a new soldier. His set is now " + StringUtil.toWords(workers + 1) + " man deep.";
                }
            });
        }

    }

    public static class SoldierUpgradeShotgun extends Story {

        public SoldierUpgradeShotgun() {
            super("upgrade", "soldier", "", "Soldier Upgraded!", new TextProvider() {
                @Override
                public String getText() {
                    return getName() + " strapped his soldier with a gauge.";
                }
            });
        }

    }

    public static class SoldierUpgradeMachineGun extends Story {

        public SoldierUpgradeMachineGun() {
            super("upgrade", "soldier", "", "Soldier Upgraded!", new TextProvider() {
                @Override
                public String getText() {
                    return getName() + " strapped his soldier with an Uzi.";
                }
            });
        }

    }

    public static class WeaponShotgun extends Story {

        public WeaponShotgun() {
            super("strap", "shotgun", "", "Weapon Upgrade!", new TextProvider() {

                @Override
                public String getText() {
                    return getName() + " strapped a 12-gauge!";
                }

            });
        }

    }

    public static class WeaponMachineGun extends Story {

        public WeaponMachineGun() {
            super("strap", "machine_gun", "", "Weapon Upgrade!", new TextProvider() {

                @Override
                public String getText() {
                    return getName() + " strapped an Uzi!";
                }

            });
        }

    }

    public static class Car extends Story {

        public Car(final VehicleType car) {
            // The vehicle name serves both as the Open Graph object title and inside the body
            // text.
            super("buy", "car", car.getName(), "New Car!", new TextProvider() {

                @Override
                public String getText() {
                    return getName() + " is laxin' in his new " + car.getName() + "!";
                }

            });
        }

    }

    public static class MissionMurderSuccess extends Story {

        public MissionMurderSuccess(final String targetName, final boolean outOfCommission) {

            // The object title is built once in the constructor with the same possessive rule. The
            // text rebuilds that possessive and adds the out-of-commission sentence only when the
            // flag is true.
            super("murder", "worker", "murder on " + targetName + (targetName.toLowerCase().endsWith("s") || targetName.toLowerCase().endsWith("z") ? "'" : "'s") + " worker", "Murder!", new TextProvider() {

                @Override
                public String getText() {
                    String possessive = targetName + (targetName.toLowerCase().endsWith("s") || targetName.toLowerCase().endsWith("z") ? "'" : "'s");
                    String headline = getName() + " murdered " + possessive + " worker! ";
                    if (outOfCommission) {
                        headline += possessive + " dealer operation is out of commission!";
                    }
                    return headline;
                }
            });

        }

    }

    public static class MissionMurderSuccessWithBeef extends Story {

        public MissionMurderSuccessWithBeef(final String targetName, final boolean outOfCommission) {

            // The title and first sentence use the bare target name; the possessive appears only
            // in the optional out-of-commission sentence.
            super("settle", "beef", "beef with " + targetName, "Beef Attack!", new TextProvider() {

                @Override
                public String getText() {
                    String possessive = targetName + (targetName.toLowerCase().endsWith("s") || targetName.toLowerCase().endsWith("z") ? "'" : "'s");
                    String headline = getName() + " settled a beef with " + targetName + " by murdering his worker! ";
                    if (outOfCommission) {
                        headline += possessive + " dealer operation is out of commission!";
                    }
                    return headline;
                }
            });
        }
    }

    public static class MissionJackingBeef extends Story {

        public MissionJackingBeef(final String targetName) {
            // The target name goes into the headline, and the object title is left empty.
            super("start", "beef", "", "Beef with " + targetName + "!", new TextProvider() {
                @Override
                public String getText() {
                    return getName() + " is beefin' with " + targetName + " over a jacking on his worker.";
                }
            });
        }

    }

    public static class MissionJackingSuccessWithBeef extends Story {

        public MissionJackingSuccessWithBeef(final String targetName) {
            // Shares the "settle"/"beef" action, the object and the title pattern with
            // MissionMurderSuccessWithBeef, but has no out-of-commission variant.
            super("settle", "beef", "beef with " + targetName, "Beef Attack!", new TextProvider() {
                @Override
                public String getText() {
                    return getName() + " settled a beef with " + targetName + " with a jacking!";
                }
            });
        }

    }

    /**
     * Implemented by the anonymous classes above, which capture their final constructor arguments
     * for later text building.
     */
    private interface TextProvider {
        String getText();
    }

}
