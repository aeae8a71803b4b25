/*
 * Defines a fixed set of mission kinds as constants, each an anonymous subclass that supplies its
 * own success test over a MissionInfo.OutgoingMissionResults. Every constant carries a display
 * name, a MissionType, two prices, a respect bonus, an icon path, owner and target
 * result-visibility flags and a duration in seconds. ALL lists the four constants, and getByType
 * maps a MissionType back to its constant by scanning that array in order.
 */
package privabex.engine.client.domain2;

import privabex.engine.client.domain.entity.MissionInfo;
import privabex.engine.client.domain.entity.MissionType;

public abstract class Mission {
    /**
     * Succeeds once the jacked cash is positive, costs 0 with or without a gun, and gives a
     * respect bonus of 5.
     */
    public static final Mission JACKING = new Mission ("Jacking", MissionType.JACKING, 0,
            0, 5, "/gfx/dialog/items/missions/jacking_small.png", true, true, 180) {
        @Override
        public boolean isObjectivesAccomplished(MissionInfo.OutgoingMissionResults missionResults) {
            return missionResults.getJackedCash() > 0;
        }
    };

    /**
     * Succeeds only when the results name a murder target; it has the largest respect bonus here,
     * 25.
     */
    public static final Mission MURDER = new Mission ("Murder", MissionType.MURDER, 10000,
            1000, 25, "/gfx/dialog/items/missions/murder_small.png", true, true, 180) {
        @Override
        public boolean isObjectivesAccomplished(MissionInfo.OutgoingMissionResults missionResults) {
            return missionResults.murderTarget != null;
        }
    };

    /**
     * Succeeds on any nonzero jacked product, negative values included, hides results from both
     * owner and target, and overrides the overhead caption icon.
     */
    public static final Mission DEAL = new Mission ("Deal", MissionType.DEAL, 0, 0, 0,
            "/gfx/dialog/items/missions/dealing_small.png", false, false, 300) {
        @Override
        public boolean isObjectivesAccomplished(MissionInfo.OutgoingMissionResults missionResults) {
            return missionResults.getJackedProduct() != 0;
        }

        @Override
        public String getOverheadInfoCaptionIcon() {
            return "/gfx/dialog/items/item_small_drugs.png";
        }
    };

    /**
     * All three conditions must hold together: the player was not defeated, no workers were
     * defeated, and either cash or respect was gained.
     */
    public static final Mission ASSIST = new Mission ("Assist", MissionType.ASSIST, 0, 0, 0,
            "/gfx/dialog/items/missions/assist_small.png", false, false, 5999000) {
        @Override
        public boolean isObjectivesAccomplished(MissionInfo.OutgoingMissionResults missionResults) {
            return !missionResults.playerDefeated && missionResults.workersDefeated == 0
                && (missionResults.getJackedCash() > 0 || missionResults.getRespectEarned() > 0);
        }
    };

    /**
     * This order is the search order of getByType, and a constant left out of this array can never
     * be found by type.
     */
    public static final Mission[] ALL = {JACKING, MURDER, DEAL, ASSIST};

    /**
     * Returns the first constant whose type equals the argument; with no match it throws a
     * RuntimeException instead of returning null.
     */
    public static Mission getByType(MissionType type) {
        for (Mission mission : ALL) {
            if (mission.getType().equals(type)) {
                return mission;
            }
        }
        throw new RuntimeException("Unrecognized mission type [" + type + "]");
    }

    private String displayName;
    private MissionType type;
    private int price;
    private int priceWithBeef;
    private int respectBonus;
    private String itemIconSmall;
    private boolean showResultsOwner;
    private boolean showResultsTarget;
    private int durationSeconds;

    public String getDisplayName() {
        return displayName;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public String getItemIconSmall() {
        return itemIconSmall;
    }

    /**
     * The flag picks between the two prices: true yields priceWithBeef and false yields price, so
     * MURDER costs 1000 with a gun and 10000 without.
     */
    public int getPrice(boolean withGun) {
        return withGun ? priceWithBeef : price;
    }

    public int getRespectBonus() {
        return respectBonus;
    }

    public MissionType getType() {
        return type;
    }

    public boolean isHostile() {
        return type.isHostile();
    }

    public boolean isShowResultsOwner() {
        return showResultsOwner;
    }

    public boolean isShowResultsTarget() {
        return showResultsTarget;
    }

    /**
     * Leaves out priceWithBeef, both result flags and the duration.
     */
    @Override
    public String toString() {
        return "name=" + displayName + ", type=" + type + ", price=" + price + ", respect bonus=" + respectBonus
                + ", icon=" + itemIconSmall;
    }

    /**
     * Private, so only the anonymous subclasses declared inside this class can construct it;
     * arguments are stored unchanged, with no checks.
     */
    private Mission(String displayName, MissionType type, int price, int priceWithBeef, int respectBonus,
                    String itemIconSmall, boolean showResultsOwner, boolean showResultsTarget,
                    int durationSeconds) {
        this.displayName = displayName;
        this.type = type;
        this.price = price;
        this.priceWithBeef = priceWithBeef;
        this.respectBonus = respectBonus;
        this.itemIconSmall = itemIconSmall;
        this.showResultsOwner = showResultsOwner;
        this.showResultsTarget = showResultsTarget;
        this.durationSeconds = durationSeconds;
    }

    /**
     * Override this method to provide a special icon for the overhead info.
     */
    public String getOverheadInfoCaptionIcon() {
        return null;
    }

    /**
     * Each constant decides from the outgoing results whether its mission succeeded; every
     * implementation reads the results, so callers must pass a non-null object.
     */
    public abstract boolean isObjectivesAccomplished(MissionInfo.OutgoingMissionResults missionResults);
}
