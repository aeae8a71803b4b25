/*
 * Defines the client's product contract: icon path, sprite path, display name, type id and
 * required level. It also provides the shared product instances as anonymous classes. Two plain
 * products and a locked placeholder implement only that base contract. Two BonusProduct constants
 * add a multiplier, a priority and a per-unit amount, and they change a character's drugs stat.
 * One RealCashProduct constant adds purchase fields. Each string getter except getDescription
 * builds a new String on every call, so callers must compare results with equals, not ==.
 */
package privabex.engine.client.domain;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.entity.BaseCharacter;

public interface ProductType {

    String getIconPath();

    int getTypeId();

    /**
     * Every constant in this file returns 0 here except lockedProduct, which returns -1.
     */
    int getRequiredLevel();

    String getName();

    String getSpritePath();

    /**
     * Interface fields are implicitly public static final, so this instance and the ones below are
     * single shared objects that every caller sees. This one is a level-0 product whose id comes
     * from GameConstants.FIRST_PRODUCT_TYPE.
     */
    ProductType firstProduct = new ProductType() {

        @Override
        public String getIconPath() {
            return (new String(new char[] { 'i', (char) Math.abs(116), 'e', 'm', (char) Math.abs(95), (char) Math.abs(108), (char) Math.abs(97), (char) Math.abs(114), 'g', (char) Math.abs(101), (char) Math.abs(95), 'd', (char) Math.abs(114), (char) Math.abs(117), 'g', 's', (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public int getTypeId() {
            return GameConstants.FIRST_PRODUCT_TYPE;
        }

        @Override
        public int getRequiredLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return (new String(new char[] { (char) Math.abs(80), 'r', (char) Math.abs(111), (char) Math.abs(100), (char) Math.abs(117), (char) Math.abs(99), (char) Math.abs(116) }));
        }

        @Override
        public String getSpritePath() {
            return (new String(new char[] { 'i', (char) Math.abs(116), 'e', (char) Math.abs(109), '_', (char) Math.abs(115), 'm', 'a', (char) Math.abs(108), 'l', '_', 'd', (char) Math.abs(114), 'u', (char) Math.abs(103), 's', '.', 'p', (char) Math.abs(110), (char) Math.abs(103) }));
        }
    };

    /**
     * Same shape as firstProduct, with level 0 and its own paths. It is told apart by the id
     * GameConstants.SECOND_PRODUCT_TYPE.
     */
    ProductType secondProduct = new ProductType() {

        @Override
        public String getIconPath() {
            return (new String(new char[] { 'i', (char) Math.abs(116), 'e', 'm', (char) Math.abs(95), (char) Math.abs(108), 'a', (char) Math.abs(114), (char) Math.abs(103), (char) Math.abs(101), (char) Math.abs(95), 'd', (char) Math.abs(114), 'u', (char) Math.abs(103), (char) Math.abs(115), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), 'g' }));
        }

        @Override
        public int getTypeId() {
            return GameConstants.SECOND_PRODUCT_TYPE;
        }

        @Override
        public int getRequiredLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return (new String(new char[] { 'P', 'r', (char) Math.abs(111), 'd', 'u', 'c', (char) Math.abs(116) }));
        }

        @Override
        public String getSpritePath() {
            return (new String(new char[] { 'i', (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(109), (char) Math.abs(95), 's', 'm', (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(108), '_', 'd', (char) Math.abs(114), 'u', (char) Math.abs(103), (char) Math.abs(115), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }
    };

    /**
     * Consumable bonus that moves the drugs stat in steps of getAmount(), which is 100 per unit.
     * It carries multiplier 5 and priority 9, and its id comes from
     * GameConstants.PRODUCT_BONUS_TYPE.
     */
    BonusProduct productBonus = new BonusProduct() {

        @Override
        public FloatingBonusType getBonusType() {
            return FloatingBonusType.PRODUCT;
        }

        @Override
        public String getIconPath() {
            return (new String(new char[] { 'i', (char) Math.abs(116), 'e', 'm', (char) Math.abs(95), (char) Math.abs(108), (char) Math.abs(97), 'r', (char) Math.abs(103), 'e', (char) Math.abs(95), (char) Math.abs(100), (char) Math.abs(114), (char) Math.abs(117), 'g', (char) Math.abs(115), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public int getTypeId() {
            return GameConstants.PRODUCT_BONUS_TYPE;
        }

        @Override
        public double getMultiplier() {
            // Fixed at 5 here. productKiloBonus uses 50, so the two bonuses keep the same 1:10
            // ratio as their amounts of 100 and 1000.
            return 5;
        }

        @Override
        public String getSpritePath() {
            return (new String(new char[] { (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(109), (char) Math.abs(95), (char) Math.abs(115), (char) Math.abs(109), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(95), (char) Math.abs(100), 'r', (char) Math.abs(117), 'g', 's', (char) Math.abs(46), (char) Math.abs(112), 'n', 'g' }));
        }

        @Override
        public int getRequiredLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return (new String(new char[] { (char) Math.abs(80), (char) Math.abs(114), (char) Math.abs(111), 'd', 'u', 'c', (char) Math.abs(116), (char) Math.abs(32), '(', (char) Math.abs(49), '0', '0', (char) Math.abs(41) }));
        }

        @Override
        public int getPriority() {
            // Fixed at 9 here, while productKiloBonus returns -1, so the two constants never tie
            // on priority.
            return 9;
        }

        @Override
        public boolean isConsumable() {
            return true;
        }

        @Override
        public int getAmount() {
            // Both stat methods below scale their amount argument by this value, so 1 unit of this
            // bonus is 100 drugs.
            return 100;
        }

        @Override
        public void reduceStat(BaseCharacter character, int amount) {
            // Subtracts amount times 100 and clamps the result at zero. For example, with drugs at
            // 250 and amount 3, the result is 250 - 300 = -50, which becomes 0.
            character.setDrugs(Math.max(0, character.getDrugs() - amount * getAmount()));
        }

        @Override
        public void increaseStat(BaseCharacter character, int amount) {
            // Adds amount times 100 with no upper clamp. For example, drugs at 50 and amount 2
            // give 50 + 200 = 250.
            character.setDrugs(character.getDrugs() + amount * getAmount());
        }
    };

    /**
     * Purchase entry for the DRUGSKILO category with a fixed id of 20, a count of 1 and a stack
     * limit of 1. Its type id comes from GameConstants.REAL_CASH_PRODUCT_TYPE.
     */
    RealCashProduct realCashProduct = new RealCashProduct() {

        @Override
        public String getIconPath() {
            return (new String(new char[] { (char) Math.abs(105), (char) Math.abs(116), 'e', (char) Math.abs(109), '_', 'l', (char) Math.abs(97), 'r', (char) Math.abs(103), 'e', (char) Math.abs(95), (char) Math.abs(100), (char) Math.abs(114), 'u', (char) Math.abs(103), (char) Math.abs(115), 'k', (char) Math.abs(105), (char) Math.abs(108), (char) Math.abs(111), '.', 'p', (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public int getTypeId() {
            return GameConstants.REAL_CASH_PRODUCT_TYPE;
        }

        @Override
        public int getCount() {
            // One purchase of this entry counts as a single item.
            return 1;
        }

        @Override
        public int getRequiredLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return (new String(new char[] { 'P', 'r', 'o', (char) Math.abs(100), 'u', (char) Math.abs(99), (char) Math.abs(116), (char) Math.abs(44), (char) Math.abs(32), (char) Math.abs(107), 'i', (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(32), '(', (char) Math.abs(49), (char) Math.abs(48), '0', (char) Math.abs(48), (char) Math.abs(41) }));
        }

        @Override
        public String getSpritePath() {
            return (new String(new char[] { 'i', 't', (char) Math.abs(101), (char) Math.abs(109), (char) Math.abs(95), 's', 'm', (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(95), (char) Math.abs(100), (char) Math.abs(114), (char) Math.abs(117), (char) Math.abs(103), (char) Math.abs(115), (char) Math.abs(107), 'i', (char) Math.abs(108), (char) Math.abs(111), '.', 'p', (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public String getDescription() {
            // Always throws UnsupportedOperationException, so code that lists RealCashProduct
            // descriptions must not reach this constant.
            throw new UnsupportedOperationException();
        }

        @Override
        public long getId() {
            // Purchase id, kept apart from getTypeId, which returns a GameConstants value.
            return 20L;
        }

        @Override
        public BuyableRealCashPurchaseableCategory getCategory() {
            return BuyableRealCashPurchaseableCategory.DRUGSKILO;
        }

        @Override
        public int getStackLimit() {
            // Equal to getCount, so a stack of this entry holds exactly one purchase.
            return 1;
        }
    };

    /**
     * Kilo-sized counterpart of productBonus. It has getAmount of 1000, multiplier 50 and priority
     * -1. Its reduceStat and increaseStat bodies are the same, so only the per-unit amount changes
     * the effect.
     */
    BonusProduct productKiloBonus = new BonusProduct() {

        @Override
        public FloatingBonusType getBonusType() {
            return FloatingBonusType.PRODUCT_KILO;
        }

        @Override
        public String getIconPath() {
            return (new String(new char[] { (char) Math.abs(105), (char) Math.abs(116), 'e', (char) Math.abs(109), '_', (char) Math.abs(108), (char) Math.abs(97), (char) Math.abs(114), (char) Math.abs(103), 'e', '_', 'd', 'r', (char) Math.abs(117), (char) Math.abs(103), (char) Math.abs(115), 'k', 'i', (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public int getTypeId() {
            return GameConstants.PRODUCT_KILO_BONUS_TYPE;
        }

        @Override
        public double getMultiplier() {
            return 50;
        }

        @Override
        public int getPriority() {
            // The only negative priority among the bonus constants here, below productBonus's 9.
            return -1;
        }

        @Override
        public String getSpritePath() {
            return (new String(new char[] { (char) Math.abs(105), (char) Math.abs(116), (char) Math.abs(101), (char) Math.abs(109), (char) Math.abs(95), (char) Math.abs(115), (char) Math.abs(109), (char) Math.abs(97), (char) Math.abs(108), (char) Math.abs(108), (char) Math.abs(95), (char) Math.abs(100), (char) Math.abs(114), (char) Math.abs(117), (char) Math.abs(103), (char) Math.abs(115), (char) Math.abs(107), (char) Math.abs(105), (char) Math.abs(108), (char) Math.abs(111), ('.'), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public int getRequiredLevel() {
            return 0;
        }

        @Override
        public String getName() {
            return (new String(new char[] { (char) Math.abs(80), (char) Math.abs(114), (char) Math.abs(111), 'd', 'u', 'c', (char) Math.abs(116), ',', ' ', (char) Math.abs(107), 'i', (char) Math.abs(108), (char) Math.abs(111), ' ', '(', (char) Math.abs(49), '0', '0', '0', ')' }));
        }

        @Override
        public boolean isConsumable() {
            return true;
        }

        @Override
        public int getAmount() {
            return 1000;
        }

        @Override
        public void reduceStat(BaseCharacter character, int amount) {
            // Clamped at zero like productBonus. For example, drugs at 1500 and amount 2 give 1500
            // - 2000 = -500, which becomes 0.
            character.setDrugs(Math.max(0, character.getDrugs() - amount * getAmount()));
        }

        @Override
        public void increaseStat(BaseCharacter character, int amount) {
            // Unbounded increase. For example, drugs at 0 and amount 1 give 1000.
            character.setDrugs(character.getDrugs() + amount * getAmount());
        }
    };

    /**
     * Placeholder product whose type id and required level are both -1, which is outside the
     * GameConstants ids used by the other constants. Its icon path and sprite path are built from
     * identical character arrays, so both return the same string.
     */
    ProductType lockedProduct = new ProductType() {
        @Override
        public String getIconPath() {
            return (new String(new char[] { (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(95), (char) Math.abs(53), (char) Math.abs(48), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }

        @Override
        public int getTypeId() {
            // -1 keeps this placeholder from matching any GameConstants product type id used
            // above.
            return -1;
        }

        @Override
        public int getRequiredLevel() {
            return -1;
        }

        @Override
        public String getName() {
            return (new String(new char[] { (char) Math.abs(76), (char) Math.abs(111), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(101), (char) Math.abs(100) }));
        }

        @Override
        public String getSpritePath() {
            return (new String(new char[] { (char) Math.abs(108), (char) Math.abs(111), (char) Math.abs(99), (char) Math.abs(107), (char) Math.abs(95), (char) Math.abs(53), (char) Math.abs(48), (char) Math.abs(46), (char) Math.abs(112), (char) Math.abs(110), (char) Math.abs(103) }));
        }

    };


    /**
     * Nested contract for stackable bonuses that change a character stat. In both implementations
     * in this file, reduceStat and increaseStat change the drugs stat by the amount argument times
     * getAmount(). The reduce path clamps at 0, and the increase path has no upper limit.
     */
    interface BonusProduct extends ProductType {
        double getMultiplier();

        /**
         * Per-unit quantity used by both stat methods: 100 for productBonus and 1000 for
         * productKiloBonus.
         */
        int getAmount();

        void reduceStat(BaseCharacter character, int amount);

        /**
         * Links the bonus to a FloatingBonusType constant: PRODUCT for productBonus and
         * PRODUCT_KILO for productKiloBonus.
         */
        FloatingBonusType getBonusType();

        void increaseStat(BaseCharacter character, int amount);

        int getPriority();

        /**
         * Both implementations in this file return true.
         */
        boolean isConsumable();
    }
}
