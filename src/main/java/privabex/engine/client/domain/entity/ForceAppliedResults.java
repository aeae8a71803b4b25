/*
 * ForceAppliedResults carries the outcome of applying force: a list of mission info results and a
 * list of arrests. Each arrest records the cash and product held and the crimes involved.
 * hasResults reports whether either list has any entry.
 */
package privabex.engine.client.domain.entity;

import java.io.Serializable;
import java.util.List;

import privabex.engine.client.domain.Crime;

public class ForceAppliedResults implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ForceAppliedArrest has only getters; built with its no-argument constructor, its counts
     * start at zero and its crime list at null.
     */
    public static class ForceAppliedArrest implements Serializable {
        private static final long serialVersionUID = 1L;

        @Deprecated
        public ForceAppliedArrest() {
        }

        private int cashHeld;
        private List<Crime> crimes;
        private int productHeld;

        /**
         * @return The cash held
         */
        public int getCashHeld() {
            return cashHeld;
        }

        /**
         * @return The crimes
         */
        public List<Crime> getCrimes() {
            return crimes;
        }

        /**
         * @return The product held
         */
        public int getProductHeld() {
            return productHeld;
        }
    }

    /**
     * This constructor leaves both lists null, and hasResults would then throw
     * NullPointerException.
     */
    @Deprecated
    public ForceAppliedResults() {
    }

    public ForceAppliedResults(List<MissionInfoResults> missionInfoResults,
            List<ForceAppliedArrest> arrests) {
        this.missionInfoResults = missionInfoResults;
        this.arrests = arrests;
    }

    private List<ForceAppliedArrest> arrests;

    private List<MissionInfoResults> missionInfoResults;

    public List<ForceAppliedArrest> getArrests() {
        return arrests;
    }

    public List<MissionInfoResults> getMissionInfoResults() {
        return missionInfoResults;
    }

    /**
     * True when at least one list is non-empty; for example, no mission results and one arrest
     * give true. Both lists must be non-null.
     */
    public boolean hasResults() {
        return !missionInfoResults.isEmpty() || !arrests.isEmpty();
    }
}
