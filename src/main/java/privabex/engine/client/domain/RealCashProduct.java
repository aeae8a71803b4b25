package privabex.engine.client.domain;

public interface RealCashProduct extends ProductType {
    long getId();

    String getDescription();

    BuyableRealCashPurchaseableCategory getCategory();

    int getStackLimit();

    int getCount();

    class TierCalculator {
        // Bit length of the count measured in steps of 5000, at least 1.
        public static int tierOf(int count) {
            // For example, 0 or a negative count gives 1; 12000 rounds 2.4 to 2, giving "10" and
            // tier 2; 20000 gives 4, "100", tier 3.
            return Integer.toBinaryString(Math.max(Math.round(count / 5000F), 1)).length();
        }
    }
}
