/*
 * Defines the offences a client can be charged with and turns a list of them into cash and product
 * seizures. Each offence has a display name and either seizure percentages or a multiplier.
 * applySeizure adds the percentage-based seizures into two holders owned by the caller. It then
 * scales both totals by the summed multipliers and caps each at the amount possessed.
 */
package privabex.engine.client.domain;

import java.util.List;

import privabex.engine.client.util.ValueHolder;

public enum Crime {

    BUYING(new String(new char[]{'P', 'o', 's', 's', 'e', 's', 's', 'i', 'o', 'n'}), 5, 0, 0),

    DEALING(new String(new char[]{'P', 'o', 's', 's', 'e', 's', 's', 'i', 'o', 'n', ' ', 'w', 'i', 't', 'h', ' ', 'i', 'n', 't', 'e', 'n', 't'}), 5, 10, 0),
    RESISTING(new String(new char[]{'R', 'e', 's', 'i', 's', 't', 'i', 'n', 'g', ' ', 'a', 'r', 'r', 'e', 's', 't'}), 0, 0, 2),
    ASSAULT_DURINGARREST(new String(new char[]{'A', 's', 's', 'a', 'u', 'l', 't', 'i', 'n', 'g', ' ', 'a', ' ', 'p', 'o', 'l', 'i', 'c', 'e', ' ', 'o', 'f', 'f', 'i', 'c', 'e', 'r'}), 0, 0, 5),
    /**
     * Shares its display name with ASSAULT_DURINGARREST, but it seizes 10 percent of cash directly
     * instead of acting as a multiplier.
     */
    ASSAULT_STANDALONE(new String(new char[]{'A', 's', 's', 'a', 'u', 'l', 't', 'i', 'n', 'g', ' ', 'a', ' ', 'p', 'o', 'l', 'i', 'c', 'e', ' ', 'o', 'f', 'f', 'i', 'c', 'e', 'r'}), 10, 0, 0),
    GRAND_THEFT_AUTO(new String(new char[]{'G', 'r', 'a', 'n', 'd', ' ', 'T', 'h', 'e', 'f', 't', ' ', 'A', 'u', 't', 'o'}), 5, 0, 0),

    MANSLAUGHTER(new String(new char[]{'M', 'a', 'n', 's', 'l', 'a', 'u', 'g', 'h', 't', 'e', 'r'}), 5, 0, 0);

    private String name;
    private int cashSeizurePercent;
    private int productSeizurePercent;
    private int seizureMultiplier;

    public static final int MAX_CASH_SEIZURE = 100000;
    public static final int MAX_PRODUCT_SEIZURE = 2000;

    Crime(String name, int cashSeizurePercent, int productSeizurePercent, int seizureMultiplier) {
        this.name = name;
        this.cashSeizurePercent = cashSeizurePercent;
        this.productSeizurePercent = productSeizurePercent;
        this.seizureMultiplier = seizureMultiplier;
    }

    /**
     * Amounts are added to the holders' existing values, so callers should set the starting value
     * they want added to. Example: DEALING and RESISTING with 1000 cash and 100 product seize 50
     * and 10, which double to 100 and 20, both under the possessions.
     */
    public static void applySeizure(List<Crime> crimes, int cashPossession, int productPossession, ValueHolder<Integer> totalCashSeizure, ValueHolder<Integer> totalProductSeizure) {
        int multiplierSum = 0;
        for (Crime crime : crimes) {
            if (crime.getCashSeizurePercent() > 0 || crime.getProductSeizurePercent() > 0) {
                if (crime.getCashSeizurePercent() > 0) {
                    totalCashSeizure.value += crime.calculateCashSeizure(cashPossession);
                }
                if (crime.getProductSeizurePercent() > 0) {
                    totalProductSeizure.value += crime.calculateProductSeizure(productPossession);
                }
            } else {
                // crimes without a seizure percentage multiply the total seizure instead
                if (crime.getSeizureMultiplier() > 0) {
                    // Multipliers add rather than compound, so RESISTING plus ASSAULT_DURINGARREST
                    // scales the totals by 7, not 10.
                    multiplierSum += crime.getSeizureMultiplier();
                }
            }
        }
        if (multiplierSum > 0) {
            totalCashSeizure.value *= multiplierSum;
            totalProductSeizure.value *= multiplierSum;
        }
        // The per-crime maximums are applied before multiplying, so only this possession cap
        // bounds the final totals.
        totalCashSeizure.value = Math.min(totalCashSeizure.value, cashPossession);
        totalProductSeizure.value = Math.min(totalProductSeizure.value, productPossession);
    }

    public int getSeizureMultiplier() {
        return seizureMultiplier;
    }

    public String getName() {
        return name;
    }

    public int calculateCashSeizure(int cash) {
        // Integer division truncates, so 19 cash at 5 percent seizes nothing.
        return Math.min(MAX_CASH_SEIZURE, (cash * getCashSeizurePercent()) / 100);
    }

    public int getCashSeizurePercent() {
        return cashSeizurePercent;
    }

    public int calculateProductSeizure(int product) {
        return Math.min(MAX_PRODUCT_SEIZURE, (product * getProductSeizurePercent()) / 100);
    }

    public int getProductSeizurePercent() {
        return productSeizurePercent;
    }
}
